/*
 * Shows one page in a web view under a title, both taken from the launching intent's "URL" and
 * "TITLE" extras. setWebViewAndLoadUrl, an override of the base class hook, attaches a client and
 * loads the stored url with extra headers. Back steps through web history first, and closing plays
 * a custom transition.
 */
package com.ralrirex.app.qbrick;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.common.base.Preconditions;

public class SimpleWebActivity extends QbrickWebBaseActivity {

    private static final String TAG = "SimpleWebActivity";
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The intent must carry extras; they are read before super.onCreate so url is already set
        // if the base class loads the page during its own onCreate.
        url = getIntent().getExtras().getString("URL");
        String title = getIntent().getExtras().getString("TITLE");
        LogUtils.d(TAG, "onCreate() url=" + url);
        LogUtils.d(TAG, "onCreate() title=" + title);
        setTitle(title);

        super.onCreate(savedInstanceState);

        setCloseButtonAsUpIndicator();

        getApp().inject(this);
    }

    @Override
    protected void setWebViewAndLoadUrl(WebView webView) {
        Preconditions.checkNotNull(webView);

        webView.setWebViewClient(new SimpleWebViewClient());

        loadUrlWithExtraHeaders(url);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Back moves through web history while goBackWebView reports a step was taken; only then
        // does the activity close.
        if (!goBackWebView()) {
            LogUtils.d(TAG, "onBackPressed() -> super.onBackPressed()");
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Replaces the default exit transition with these animation resources, right after
        // finishing.
        overridePendingTransition(R.animator.hold_300, R.animator.slide_out_to_right_300);
    }

    private class SimpleWebViewClient extends QbrickWebViewClient {
        private static final String TAG = "SimpleWebViewClient";
        public SimpleWebViewClient() {
            setTag(TAG);
        }

    }
}
