/*
 * Exercises sign-in, sign-up and sign-out against the test server. It covers e-mail login reaching
 * the list page with a session cookie, a wrong password, the terms checkbox and its dialog across
 * a rotation, and the Kakao and Facebook login types. It also checks that the sign-out URL clears
 * the server session, the device token, the prefs and the cookie. Results are read from the
 * default SharedPreferences under the app's key names and from the server's own records.
 */
package com.ralrirex.app.qbrick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void emailLoginReachesTheListWithTheSessionOnTheNextCall() throws Exception {
        // An unread message is stored before launch so the notification circle has something to
        // show once the count arrives.
        server.addMessage(EMAIL, "A reply to your post", "https://www.qbrick.example/posts/3");
        final MainActivity main = launchLoggedIn();

        assertEquals("https://www.qbrick.example/posts?category=all", loadedUrl(pageWebView(main)));
        // The login must leave the Rails session cookie in the WebView cookie store for the site.
        assertTrue(CookieManager.getInstance().getCookie("https://www.qbrick.example").startsWith("_tango-rails_session="));
        // The unread count needs the session the login handed.
        waitFor(() -> main.findViewById(R.id.notification_circle).getVisibility() == View.VISIBLE);
        // The default of 0 in the read means a missing key fails the comparison.
        assertEquals(QbrickSettings.PREF_VALUE_LOGIN_TYPE_NORMAL, prefs().getInt("pref_key_qbrick_login_type", 0));
    }

    @Test
    public void aWrongPasswordStaysOnTheLoginScreen() throws Exception {
        MainActivity main = launch().get();
        LoginActivity login = startLoginActivity(main);
        type(login, R.id.login_email, EMAIL);
        type(login, R.id.login_password, "wrong");
        login.findViewById(R.id.login_button).performClick();
        // A failed login is told only by toast, and the screen stays open.
        waitFor(() -> login.getString(R.string.message_login_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(prefs().getBoolean("pref_key_qbrick_login_status", false));

        // Backing out without signing in returns a result that makes MainActivity finish as well.
        login.onBackPressed();
        returnLoginResult(main, login);
        assertTrue(main.isFinishing());
    }

    @Test
    public void signUpNeedsTheTermsBoxWhichTheTermsDialogSets() throws Exception {
        LoginActivity login = startLoginActivity(launch().get());
        type(login, R.id.signup_name, "Lee");
        type(login, R.id.signup_email, "lee@mail.example");
        type(login, R.id.signup_password, "pw-lee");
        // Without the terms box checked, sign-up fails even with every field filled.
        login.findViewById(R.id.signup_button).performClick();
        waitFor(() -> login.getString(R.string.message_signup_failure).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());

        login.findViewById(R.id.terms_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Accepting the terms dialog checks the agree box, which the second sign-up attempt needs.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) login.findViewById(R.id.signup_agree_checkbox)).isChecked());
        login.findViewById(R.id.signup_button).performClick();
        waitFor(login::isFinishing);
        assertTrue(server.isSignedIn("lee@mail.example"));
        assertTrue(prefs().getBoolean("pref_key_qbrick_login_status", false));
    }

    @Test
    public void theTermsDialogOutlivesARotation() {
        // Built directly with no intent, since only the dialog and checkbox are under test.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.get().findViewById(R.id.terms_link).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the activity mimics a rotation; the dialog's accept button must still check
        // the box on the new activity instance.
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((CheckBox) controller.get().findViewById(R.id.signup_agree_checkbox)).isChecked());
    }

    @Test
    public void kakaoAndFacebookLoginSetTheirLoginType() throws Exception {
        MainActivity main = launch().get();
        LoginActivity kakao = startLoginActivity(main);
        kakao.findViewById(R.id.kakao_login_button).performClick();
        waitFor(kakao::isFinishing);
        assertEquals(QbrickSettings.PREF_VALUE_LOGIN_TYPE_KAKAO, prefs().getInt("pref_key_qbrick_login_type", 0));

        // A second LoginActivity is built directly, so the Facebook result overwrites the Kakao
        // login type in the same prefs.
        LoginActivity facebook = Robolectric.buildActivity(LoginActivity.class).setup().get();
        facebook.findViewById(R.id.facebook_login_button).performClick();
        waitFor(facebook::isFinishing);
        assertEquals(QbrickSettings.PREF_VALUE_LOGIN_TYPE_FACEBOOK, prefs().getInt("pref_key_qbrick_login_type", 0));
    }

    @Test
    public void theLogoutUrlEndsTheSessionAndDeletesTheDevice() throws Exception {
        MainActivity main = launchLoggedIn();
        // Robolectric only records started services, so the registration service MainActivity
        // started is run by hand.
        Intent registration = shadowOf(main).getNextStartedService();
        Robolectric.buildService(RegistrationIntentService.class, registration).get().onHandleIntent(registration);
        PreferenceHelper preferenceHelper = new PreferenceHelper(main);
        // The token is stored locally only after the server has answered, so the wait runs the
        // looper until then.
        waitFor(() -> preferenceHelper.getPrefDeviceToken() != null);
        assertEquals(1, server.getDeviceTokens(EMAIL).size());

        WebView webView = pageWebView(main);
        // Starting a load of the sign-out URL is what triggers the app's logout, not any page
        // content.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "https://www.qbrick.example/users/sign_out", null);
        // peek leaves the started intent in place, so it can be checked on every poll without
        // being consumed.
        waitFor(() -> LoginActivity.class.getName().equals(
                shadowOf(main).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        assertTrue(server.getDeviceTokens(EMAIL).isEmpty());
        assertFalse(server.isSignedIn(EMAIL));
        assertNull(preferenceHelper.getPrefDeviceToken());
        assertFalse(prefs().getBoolean("pref_key_qbrick_login_status", false));
        // No cookie at all remains for the site, not just the session.
        assertNull(CookieManager.getInstance().getCookie("https://www.qbrick.example"));
    }

    private static void type(LoginActivity login, int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    /**
     * Reads the app's default SharedPreferences, where the login status and type are written.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }
}
