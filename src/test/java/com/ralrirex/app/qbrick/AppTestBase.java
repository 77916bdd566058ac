package com.ralrirex.app.qbrick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import com.ralrirex.app.qbrick.server.QbrickServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Starts the stand-in server for each test and drives the app the way a device does: from the
 * launcher, through the login screen, with the main looper run until REST callbacks arrive.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class AppTestBase {
    protected static final String EMAIL = "kim@mail.example";
    protected static final String PASSWORD = "secret-1";

    protected QbrickServer server;

    @Before
    public void startServer() throws Exception {
        newProcess();
        server = new QbrickServer();
        server.start();
        server.addUser(EMAIL, "Kim", PASSWORD);
    }

    /** The screen manager is a process singleton; this starts it as a new process would. */
    protected static void newProcess() throws Exception {
        QbrickScreenManager manager = QbrickScreenManager.getInstance();
        for (String name : new String[] {"starredScreenList", "starredScreenMap"}) {
            Field field = QbrickScreenManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(manager, null);
        }
        manager.clearBackStack();
        manager.loadStarredScreenIfNotLoaded();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Runs the main looper until the condition holds, as REST answers arrive on their own thread. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Launches the splash screen and lets it pass; returns the MainActivity it starts. */
    protected ActivityController<MainActivity> launch() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        splashShown(splash);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    protected void splashShown(SplashActivity splash) {
    }

    /** The login screen MainActivity asked for, started for real. */
    protected static LoginActivity startLoginActivity(Activity main) {
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, request.intent).setup().get();
    }

    /** Hands the login screen's result back to MainActivity, as the system would. */
    protected static void returnLoginResult(MainActivity main, LoginActivity login) {
        ShadowActivity shadowLogin = shadowOf(login);
        shadowOf(main).receiveResult(new Intent(main, LoginActivity.class), shadowLogin.getResultCode(),
                shadowLogin.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Launches the app and logs in with e-mail and password. */
    protected MainActivity launchLoggedIn() throws Exception {
        MainActivity main = launch().get();
        logIn(main, startLoginActivity(main));
        return main;
    }

    /** Logs in on the login screen with e-mail and password and hands the result to MainActivity. */
    protected static void logIn(MainActivity main, LoginActivity login) throws Exception {
        ((EditText) login.findViewById(R.id.login_email)).setText(EMAIL);
        ((EditText) login.findViewById(R.id.login_password)).setText(PASSWORD);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        returnLoginResult(main, login);
    }

    /** The WebView of the page MainActivity shows. */
    protected static WebView pageWebView(MainActivity main) {
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) main.getFragmentManager().findFragmentById(R.id.container).getView()
                .findViewById(R.id.webview);
    }

    protected static String loadedUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Follows a post link in the list page and starts the detail screen MainActivity asked for. */
    protected static BrickDetailWebActivity openDetail(MainActivity main, String url) {
        WebView list = pageWebView(main);
        assertTrue(shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, url));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(BrickDetailWebActivity.class, request.intent).setup().get();
    }
}
