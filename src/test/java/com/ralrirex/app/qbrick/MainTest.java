/*
 * Robolectric tests of MainActivity that check which URL and title its page WebView ends up with
 * after menu clicks, grid and drawer taps, search queries and WebView client callbacks. Each test
 * starts the activity with inherited helpers. Detail and form activities are built from the
 * intents MainActivity started. Their results go back to MainActivity by hand through
 * receiveResult, often in returnFromDetail. Many steps idle the main looper so that work posted by
 * a click, such as a fragment switch, has run before the next lookup or assertion.
 */
package com.ralrirex.app.qbrick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.SearchView;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainTest extends AppTestBase {
    /**
     * The list page's base URL; each list URL asserted below is this plus a query string.
     */
    private static final String POSTS = "https://www.qbrick.example/posts";

    @Test
    public void startShowsAllPostsWithTheAppHeaders() throws Exception {
        MainActivity main = launchLoggedIn();
        WebView webView = pageWebView(main);
        assertEquals(POSTS + "?category=all", loadedUrl(webView));
        // getLastAdditionalHttpHeaders reads the header map passed with the last loadUrl, so the
        // start load must carry QBCLIENT with the value android_1.0.
        assertEquals("android_1.0", shadowOf(webView).getLastAdditionalHttpHeaders().get("QBCLIENT"));
        assertEquals("All", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());

        // Blanking the view first means the next assertion can only pass if onRefresh loaded the
        // list URL again, not because the start load is still showing.
        webView.loadUrl("about:blank");
        ((WebViewFragment) main.getFragmentManager().findFragmentById(R.id.container)).onRefresh();
        assertEquals(POSTS + "?category=all", loadedUrl(webView));
    }

    @Test
    public void categorySearchAndTagListsLoadTheirUrls() throws Exception {
        MainActivity main = launchLoggedIn();
        shadowOf(main).clickMenuItem(R.id.action_search);
        // The search menu item replaces the container's fragment, and the grid only exists after
        // that posted work runs.
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = (GridView) main.findViewById(R.id.grid_view);
        // "All" and the server's 18 categories, one more than the app's defaults.
        assertEquals(19, grid.getAdapter().getCount());
        // Position 0 is "All", so position 2 is the second server category, which must load
        // category=52 and set the title to its name.
        grid.performItemClick(null, 2, 2);
        assertEquals(POSTS + "?category=52", loadedUrl(pageWebView(main)));
        assertEquals("뷰티", main.getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.action_search);
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) main.findViewById(R.id.search_view)).setQuery("red shoes", true);
        assertEquals(POSTS + "?q=red+shoes", loadedUrl(pageWebView(main)));

        BrickDetailWebActivity detail = openDetail(main, POSTS + "/42");
        // The detail page follows a tag link, finishes, and MainActivity shows that tag's list,
        // titled with the tag text after a '#'.
        returnFromDetail(main, detail, POSTS + "?tag=%EC%97%AC%ED%96%89");
        assertEquals(POSTS + "?tag=%EC%97%AC%ED%96%89", loadedUrl(pageWebView(main)));
        assertEquals("#여행", main.getTitle().toString());
    }

    @Test
    public void aPostLinkOpensItsDetailAndTheDetailResultsLandOnTheirPages() throws Exception {
        MainActivity main = launchLoggedIn();
        // The anchor after '#' must survive into the URL the detail WebView loads.
        BrickDetailWebActivity detail = openDetail(main, POSTS + "/42#answer-7");
        assertEquals(POSTS + "/42#answer-7", loadedUrl((WebView) detail.findViewById(R.id.web_view)));

        returnFromDetail(main, detail, "https://www.qbrick.example/profiles/7");
        assertEquals("https://www.qbrick.example/profiles/7", loadedUrl(pageWebView(main)));

        // The list WebView is kept here so that the checks at the end are made on this same view
        // after the second detail round.
        WebView list = pageWebView(main);
        detail = openDetail(main, POSTS + "/43");
        WebView webView = (WebView) detail.findViewById(R.id.web_view);
        // Fakes a JavaScript confirm from the page. The ResultReceiver does nothing because only
        // the dialog this raises is needed, and its positive button is clicked next.
        shadowOf(webView).getWebChromeClient().onJsConfirm(webView, POSTS + "/43", "Delete?",
                new JsResult(new JsResult.ResultReceiver() {
                    public void onJsResultComplete(JsResult result) {
                    }
                }));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The list is blanked so that the last assertion shows a reload. The expected URL is
        // profiles/7, the page shown last, not the POSTS URL the detail followed.
        list.loadUrl("about:blank");
        returnFromDetail(main, detail, POSTS);
        assertEquals("true", shadowOf(detail).getResultIntent().getStringExtra("RELOAD_NEEDED"));
        assertEquals("https://www.qbrick.example/profiles/7", loadedUrl(list));
    }

    @Test
    public void aWrittenPostReloadsTheListAndADetailOpensTheFormForItsParent() throws Exception {
        MainActivity main = launchLoggedIn();
        shadowOf(main).clickMenuItem(R.id.action_new_post);
        // The request intent is kept so that the form can be built from it and its result
        // delivered at 101 under the same request.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        BrickFormWebActivity form = Robolectric.buildActivity(BrickFormWebActivity.class, request.intent).setup().get();
        WebView formView = (WebView) form.findViewById(R.id.web_view);
        assertEquals(POSTS + "/new", loadedUrl(formView));
        // The form's client first sees a load of the list URL and must then claim navigation to
        // it, which ends the form with the result read at 101.
        shadowOf(formView).getWebViewClient().onLoadResource(formView, POSTS);
        assertTrue(shadowOf(formView).getWebViewClient().shouldOverrideUrlLoading(formView, POSTS));

        WebView list = pageWebView(main);
        // Blanking makes the next assertion prove that the form's result reloaded the
        // all-categories list.
        list.loadUrl("about:blank");
        shadowOf(main).receiveResult(request.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals(POSTS + "?category=all", loadedUrl(list));

        BrickDetailWebActivity detail = openDetail(main, POSTS + "/42");
        WebView detailView = (WebView) detail.findViewById(R.id.web_view);
        // The answer link with parent=42 is taken over by the detail, which must start a form for
        // result with exactly that URL.
        assertTrue(shadowOf(detailView).getWebViewClient().shouldOverrideUrlLoading(detailView, POSTS + "/new?parent=42"));
        Intent answer = shadowOf(detail).getNextStartedActivityForResult().intent;
        form = Robolectric.buildActivity(BrickFormWebActivity.class, answer).setup().get();
        assertEquals(POSTS + "/new?parent=42", loadedUrl((WebView) form.findViewById(R.id.web_view)));
    }

    @Test
    public void theMenuOpensFeedbackTermsAndTheAboutPage() throws Exception {
        MainActivity main = launchLoggedIn();
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        // Feedback opens in MainActivity's own page WebView, while terms and about open separate
        // activities built from the started intents.
        assertEquals("https://www.qbrick.example/feedbacks/new", loadedUrl(pageWebView(main)));

        shadowOf(main).clickMenuItem(R.id.action_terms);
        SimpleWebActivity terms = Robolectric.buildActivity(SimpleWebActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("https://www.qbrick.example/help/terms", loadedUrl((WebView) terms.findViewById(R.id.web_view)));
        assertEquals("Terms of Service", terms.getTitle().toString());

        shadowOf(main).clickMenuItem(R.id.action_about);
        QbrickXmlActivity about = Robolectric.buildActivity(QbrickXmlActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        about.findViewById(R.id.back_button).performClick();
        assertTrue(about.isFinishing());
    }

    @Test
    public void aStarredPageIsKeptForTheNextStartAndItsDrawerRowOpensIt() throws Exception {
        // The controller is kept so that the activity can be torn down before newProcess, so the
        // starred page must come back from storage rather than memory.
        ActivityController<MainActivity> controller = launch();
        MainActivity main = controller.get();
        main.showBrickListPage("search", "cats", true);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).clickMenuItem(R.id.action_favorite);
        // Starring adds one drawer row; starring the same page again at 149 removes it, taking the
        // count back to 1.
        assertEquals(2, drawer(main).getAdapter().getCount());
        controller.pause().stop().destroy();

        newProcess();
        main = launchLoggedIn();
        ListView drawer = drawer(main);
        // The row text is a fixed two-char UTF-16 prefix followed by the search query.
        assertEquals("\uD83D\uDD0Dcats", drawer.getAdapter().getItem(1));
        drawer.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(POSTS + "?q=cats", loadedUrl(pageWebView(main)));

        shadowOf(main).clickMenuItem(R.id.action_favorite);
        assertEquals(1, drawer(main).getAdapter().getCount());
    }

    @Test
    public void backWalksThePagesShownBefore() throws Exception {
        MainActivity main = launchLoggedIn();
        shadowOf(main).clickMenuItem(R.id.action_search);
        shadowOf(Looper.getMainLooper()).idle();
        // Three pages are now stacked: the start list, the search page and the tag list. Each back
        // press should undo one of them, and a fourth would finish the activity.
        main.showBrickListPage("tag", "cats", true);
        shadowOf(Looper.getMainLooper()).idle();

        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof SearchFragment);
        main.onBackPressed();
        assertEquals(POSTS + "?category=all", loadedUrl(pageWebView(main)));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    private static ListView drawer(MainActivity main) {
        return (ListView) main.findViewById(R.id.favorite_listview);
    }

    /** Follows a link in the detail page that closes it, and hands its result to MainActivity. */
    private static void returnFromDetail(MainActivity main, BrickDetailWebActivity detail, String url) {
        WebView webView = (WebView) detail.findViewById(R.id.web_view);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        assertTrue(detail.isFinishing());
        // receiveResult is given an intent naming the detail class, which Robolectric matches to
        // MainActivity's earlier request to find the request code.
        shadowOf(main).receiveResult(new Intent(main, BrickDetailWebActivity.class),
                shadowOf(detail).getResultCode(), shadowOf(detail).getResultIntent());
        // MainActivity's handling of the result may post work, so the looper is idled before
        // callers assert on the page.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
