/*
 * Launches the app through its splash screen and prints the splash, main and login screens. It
 * then logs in with the base class's account and prints the main screen again. Each print walks
 * the visible view tree of one activity's window.
 */
package com.ralrirex.app.qbrick;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;

/**
 * Not a test: runs the app the way a device does, against the stand-in server, and prints what
 * each screen shows. Started by the README's start command (mvn test -Dtest=AppLauncher).
 */
public class AppLauncher extends AppTestBase {

    @Test
    public void run() throws Exception {
        // The splash screen is printed through the splashShown hook before launch returns the main
        // screen.
        MainActivity main = launch().get();
        show(main);
        LoginActivity login = startLoginActivity(main);
        show(login);

        System.out.println("-- logging in as " + EMAIL);
        logIn(main, login);
        // Called only for its looper idle, so the page loaded after login appears in the next
        // print; the returned WebView is unused.
        pageWebView(main);
        show(main);
    }

    /**
     * Prints the splash screen while it is still up, before the base class lets it pass.
     */
    @Override
    protected void splashShown(SplashActivity splash) {
        show(splash);
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Only visible views are printed, and a hidden group hides its whole subtree. A WebView prints
     * its last loaded URL, and a text view prints its text, or its hint when the text is empty. A
     * group recurses into its children, and any other view prints nothing.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("   page: " + loadedUrl((WebView) view));
        } else if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An EditText with nothing typed yet still shows what it asks for through its hint.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                System.out.println("   " + view.getClass().getSimpleName() + ": " + text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
