/*
 * Drives the post detail screen against the test server, reached by letting the list page's
 * WebViewClient intercept a post link after logging in. Starring toggles a clip on the server.
 * Sharing builds a KakaoTalk link or a plain text share from the page's meta values. External
 * links open a separate screen with no extra headers. Picked images are uploaded, and the outcome
 * is passed back to the page through javascript: URLs.
 */
package com.ralrirex.app.qbrick;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

public class DetailTest extends AppTestBase {
    /**
     * The server's clip list is checked for id 42, and shares report this path with an http
     * scheme.
     */
    private static final String POST = "https://www.qbrick.example/posts/42";

    @Test
    public void theStarClipsThePostAndUnclipsIt() throws Exception {
        BrickDetailWebActivity detail = openDetail(launchLoggedIn(), POST);
        // The toast text shows which way the toggle went, and the wait runs the looper until the
        // REST answer produces it.
        shadowOf(detail).clickMenuItem(R.id.action_favorite);
        waitFor(() -> detail.getString(R.string.message_add_to_favorite).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.getClips(EMAIL).contains(42));

        // A second tap on the same item toggles back, so the server ends with no clips at all.
        shadowOf(detail).clickMenuItem(R.id.action_favorite);
        waitFor(() -> detail.getString(R.string.message_remove_from_favorite).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.getClips(EMAIL).isEmpty());
    }

    @Test
    public void sharingToKakaoTalkSendsThePagesTitleImageAndLink() throws Exception {
        MainActivity main = launchLoggedIn();
        // KakaoTalk and one other app take a shared text.
        for (ComponentName app : new ComponentName[] {new ComponentName("com.kakao.talk", "Share"),
                new ComponentName("com.mail.example", "Compose")}) {
            IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
            filter.addDataType("text/plain");
            // Registering both apps with an ACTION_SEND text/plain filter gives the chooser model
            // two rows to pick from.
            shadowOf(main.getPackageManager()).addActivityIfNotPresent(app);
            shadowOf(main.getPackageManager()).addIntentFilterForActivity(app, filter);
        }
        BrickDetailWebActivity detail = openDetail(main, POST);
        // The meta values are fed the way the page's JS interface receives them after load,
        // reached by reflection on the interface object.
        Object page = shadowOf((WebView) detail.findViewById(R.id.web_view)).getJavascriptInterface("TangoAndroid");
        Method store = page.getClass().getMethod("storeMetaKeyValue", String.class, String.class);
        store.setAccessible(true);
        store.invoke(page, "twitter:title", "Best ramen");
        store.invoke(page, "twitter:image", "https://www.qbrick.example/post_images/1.jpg");
        store.invoke(page, "twitter:image:width", "600");
        store.invoke(page, "twitter:image:height", "400");

        // The share menu chooses through appcompat's model.
        Method get = Class.forName("android.support.v7.widget.ActivityChooserModel")
                .getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        Object model = get.invoke(null, detail, "share_history.xml");
        Method row = model.getClass().getMethod("getActivity", int.class);
        Method choose = model.getClass().getMethod("chooseActivity", int.class);
        row.setAccessible(true);
        choose.setAccessible(true);
        // The test does not assume the row order, so the KakaoTalk row is found by package: 0 if
        // the first row is KakaoTalk, otherwise 1.
        int kakao = "com.kakao.talk".equals(((ResolveInfo) row.invoke(model, 0)).activityInfo.packageName) ? 0 : 1;

        // Choosing KakaoTalk returns no intent from the model; the app instead starts its own
        // intent aimed at the KakaoTalk package.
        assertNull(choose.invoke(model, kakao));
        Intent sent = shadowOf(detail).getNextStartedActivity();
        assertEquals("com.kakao.talk", sent.getPackage());
        Uri message = Uri.parse("kakaolink://send?" + Uri.parse(sent.getDataString()).getEncodedQuery());
        assertEquals("Best ramen", message.getQueryParameter("text"));
        assertEquals("600", message.getQueryParameter("image_width"));
        // The page was opened over https, yet the button URL is the http form of the same path.
        assertEquals("http://www.qbrick.example/posts/42", message.getQueryParameter("button_url"));

        // 1 - kakao picks the other row: 1 when KakaoTalk is row 0, and 0 otherwise. That app gets
        // a plain intent with the link as EXTRA_TEXT.
        Intent other = (Intent) choose.invoke(model, 1 - kakao);
        assertEquals("com.mail.example", other.getComponent().getPackageName());
        assertEquals("http://www.qbrick.example/posts/42", other.getStringExtra(Intent.EXTRA_TEXT));

        // After a link inside the page leads to another post, that post is the one shared.
        WebView webView = (WebView) detail.findViewById(R.id.web_view);
        // Finishing the load of post 43 must replace the shared link, even though the screen was
        // opened for 42.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, "https://www.qbrick.example/posts/43");
        // The rows are looked up again rather than reusing the order read before the earlier
        // choices.
        kakao = "com.kakao.talk".equals(((ResolveInfo) row.invoke(model, 0)).activityInfo.packageName) ? 0 : 1;
        other = (Intent) choose.invoke(model, 1 - kakao);
        assertEquals("http://www.qbrick.example/posts/43", other.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anExternalLinkOpensTheExternalPageWithoutTheAppHeaders() throws Exception {
        BrickDetailWebActivity detail = openDetail(launchLoggedIn(), POST);
        WebView webView = (WebView) detail.findViewById(R.id.web_view);
        // True means the WebView does not load the link itself; the detail screen starts
        // ExternalWebActivity instead.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://news.example/a"));
        ExternalWebActivity external = Robolectric.buildActivity(ExternalWebActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        WebView page = (WebView) external.findViewById(R.id.web_view);
        assertEquals("https://news.example/a", loadedUrl(page));
        // No additional headers were passed with the load, so the app's own headers do not reach
        // the other site.
        assertNull(shadowOf(page).getLastAdditionalHttpHeaders());

        // A host that merely begins with the site's name is another site.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "https://www.qbrick.example.news.example/a"));
        assertEquals(ExternalWebActivity.class.getName(),
                shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPickedImageIsUploadedAndThePageToldOfSuccessOrFailure() throws Exception {
        BrickDetailWebActivity detail = openDetail(launchLoggedIn(), POST);
        WebView webView = (WebView) detail.findViewById(R.id.web_view);

        // Index 3 is the page's own slot number, and it must come back in the callback.
        pickImage(detail, webView, 3, new byte[] {1, 2, 3});
        waitFor(() -> loadedUrl(webView).startsWith("javascript:__tg_postImageUpload(3,"));
        // The server's first stored image gets id 1, so the callback carries the image URL and
        // "1", and getPostImage(1) holds the picked bytes.
        assertEquals("javascript:__tg_postImageUpload(3,\"https://www.qbrick.example/post_images/1.jpg\",\"1\")",
                loadedUrl(webView));
        assertArrayEquals(new byte[] {1, 2, 3}, server.getPostImage(1));

        // An empty picked file is expected to end in the failure callback, carrying the same index
        // 4.
        pickImage(detail, webView, 4, new byte[0]);
        waitFor(() -> "javascript:__tg_failImageUpload(4)".equals(loadedUrl(webView)));
    }

    @Test
    public void anAvatarUploadReloadsTheProfileAndACancelledPickIsTold() throws Exception {
        MainActivity main = launchLoggedIn();
        shadowOf(main).clickMenuItem(R.id.action_my_profile);
        WebView profile = pageWebView(main);
        // The my-profile menu item loads the profile page in the main screen's WebView.
        assertEquals("https://www.qbrick.example/profiles/me", loadedUrl(profile));
        Object page = shadowOf(profile).getJavascriptInterface("TangoAndroid");
        Method click = page.getClass().getMethod("handleAvatarImageClick");
        click.setAccessible(true);

        // The avatar click starts a picker for a result on MainActivity, which the next
        // receiveResult answers.
        click.invoke(page);
        // Blanking the page first lets the wait below see the profile URL loaded again after the
        // upload, not the earlier load.
        profile.loadUrl("about:blank");
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(imageFile(new byte[] {7, 7})));
        waitFor(() -> "https://www.qbrick.example/profiles/me".equals(loadedUrl(profile)));
        assertArrayEquals(new byte[] {7, 7}, server.getAvatar(EMAIL));

        click.invoke(page);
        // A cancelled pick with no data must only show the cancel toast, with no upload.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertEquals(main.getString(R.string.message_upload_image_cancel), ShadowToast.getTextOfLatestToast());
    }

    /** The page asks for a picture through its JS interface and the picker answers with one. */
    private static void pickImage(BrickDetailWebActivity detail, WebView webView, int idx, byte[] data)
            throws Exception {
        Object page = shadowOf(webView).getJavascriptInterface("TangoAndroid");
        Method open = page.getClass().getMethod("openFileChooser", int.class);
        open.setAccessible(true);
        // The index is the page's number for the image slot and is echoed in the javascript:
        // callbacks.
        open.invoke(page, idx);
        Intent picker = shadowOf(detail).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // The picker's result is answered with a file URI, as a content picker would return.
        shadowOf(detail).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(imageFile(data)));
        // Idling lets the upload start before the caller begins waiting for its callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Writes the bytes to a temporary .jpg file and returns its file: URI for use as a picker
     * result's data.
     */
    private static Uri imageFile(byte[] data) throws Exception {
        File file = File.createTempFile("picked", ".jpg");
        Files.write(file.toPath(), data);
        return Uri.fromFile(file);
    }
}
