/*
 * Base activity that hosts a WebView under a toolbar and bridges native code and the page.
 * onCreate injects dependencies, sets up the toolbar, configures JavaScript, zoom, software
 * rendering and caching, then calls the setWebViewAndLoadUrl hook for subclasses to load content.
 * Native code calls the page with javascript: URLs through callJavascript. The page calls back
 * through QbrickWebAppInterface, exposed as "TangoAndroid". storeMetaContent and storeMetaKeyValue
 * form a round trip that fills metaMap for getMetaValue.
 */
package com.ralrirex.app.qbrick;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrirex.app.qbrick.model.Image;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

public class QbrickWebBaseActivity extends QbrickBaseActivity {
    private static final String TAG = "QbrickWebBaseActivity";

    /**
     * Null until getApp().inject(this) runs in onCreate.
     */
    @Inject QbrickSettings qbrickSettings;

    /**
     * Null before onCreate: goBackWebView checks for this, but callJavascript and
     * loadUrlWithExtraHeaders do not.
     */
    private WebView webView;
    // The page's bridge thread writes it while the UI thread reads it.
    private Map<String, String> metaMap = Collections.synchronizedMap(new HashMap<String, String>());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LogUtils.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        // Must come before qbrickSettings is read below.
        getApp().inject(this);
        setContentView(R.layout.activity_qbrick_web_base);

        // The title is saved here and set again after the toolbar and its small title view are
        // installed.
        CharSequence title = getTitle();

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title_small);
        setToolbarTitle(toolbarTitle);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        // Show the up button.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden because the title is shown in the toolbar_title_small
            // view.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        setTitle(title);

        webView = (WebView) findViewById(R.id.web_view);
        // The page reaches these @JavascriptInterface methods as window.TangoAndroid. The script
        // in storeMetaContent depends on this name.
        webView.addJavascriptInterface(new QbrickWebAppInterface(this), "TangoAndroid");
        webView.setWebChromeClient(new QbrickWebChromeClient(this));
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(false);

        // Render the web view in software.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        if (qbrickSettings.getPrefUseWebviewCache()) {
            Utils.enableWebViewCache(webView, Utils.getQbrickWebViewCacheDir(getApplicationContext()));
        } else {
            Utils.disableWebViewCache(webView);
        }

        // Called last, so subclasses receive a fully configured WebView.
        setWebViewAndLoadUrl(webView);
    }

    protected void setWebViewAndLoadUrl(WebView webView) {
        // intentionally blank.
        // Override in sub-class to specialize webview and load its URL.
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;
        switch(item.getItemId()) {
            // The up button closes the activity instead of moving back in the WebView history.
            case android.R.id.home: // app icon on the top-left corner.
                this.finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;

        }

        return retVal;
    }

    /**
     * Returns true only when the WebView actually went back, so a caller can finish or fall
     * through on false.
     */
    protected boolean goBackWebView() {
        // actually returns true only when webview navigates backwards.
        boolean retVal = false;
        if (webView != null && webView.canGoBack()) {
            LogUtils.d(TAG, "goBackWebView() -> true!!");
            webView.goBack();
            retVal = true;
        } else {
            LogUtils.d(TAG, "goBackWebView() -> false!!");
        }
        return retVal;
    }

    @Override
    public void callPreImageUpload(int idx) {
        // For example, idx 3 produces "__tg_preImageUpload(3)".
        String javascript = String.format("__tg_preImageUpload(%d)", idx);
        callJavascript(javascript);
    }

    @Override
    public void callPostImageUpload(Image image, int idx) {
        showShortToastMsg(getString(R.string.message_upload_image_success));
        // The image URL and id go inside double quotes, giving for example
        // __tg_postImageUpload(1,"<url>","<id>").
        String javascript = String.format("__tg_postImageUpload(%d,\"%s\",\"%s\")",
                idx, image.getUrl(), image.getId());

        callJavascript(javascript);
    }

    @Override
    public void callFailImageUpload(int idx) {
        showShortToastMsg(getString(R.string.message_upload_image_failure));
        String javascript = String.format("__tg_failImageUpload(%d)", idx);
        callJavascript(javascript);
    }

    protected void callJavascript(String javascript) {
        LogUtils.d(TAG, "javascript call: " + javascript);
        // A javascript: URL runs the script in the currently loaded page.
        webView.loadUrl("javascript:" + javascript);
    }

    protected void loadUrlWithExtraHeaders(String url) {
        // The headers come from the application object and are sent with this page load.
        Map<String, String> extraHeaders = getApp().getExtraHeaders();

        webView.loadUrl(url, extraHeaders);
    }

    protected void clearMetaMap() {
        metaMap.clear();
    }

    /**
     * Returns null until the page has reported that key, or after clearMetaMap.
     */
    protected String getMetaValue(String key) {
        return metaMap.get(key);
    }

    private void setMetaValue(String key, String value) {
        metaMap.put(key, value);
    }

    protected void storeMetaContent(String name) {
        // Uses jQuery on the page to read the meta tag's content and send it back through the
        // bridge. For name "x" the script reads $('meta[name="x"]'). The value arrives later on
        // the bridge thread, so an immediate getMetaValue may still return null.
        String template = "window.TangoAndroid.storeMetaKeyValue(\"%s\", $('meta[name=\"%s\"]').attr('content'))";
        String javascript = String.format(template, name, name);
        callJavascript(javascript);
    }

    /**
     * Reached from turnOnStarIcon on the JavaScript bridge thread.
     */
    protected void setStarIcon(boolean flag) {
        // Intentionally blank

        // Note: subclass that has star icon handling must override this method.
    }

    private class QbrickWebAppInterface {
        private static final String TAG = "QbrickWebAppInterface";

        Context context;

        QbrickWebAppInterface(Context c) {
            context = c;
        }

        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(context, toast, Toast.LENGTH_SHORT).show();
        }

        @JavascriptInterface
        public void openFileChooser(int idx) {
            LogUtils.d(TAG, "openFileChooser() idx=" + idx);
            // Passes the page's idx through to the inherited image chooser.
            startImageChooseActivity(REQUEST_CODE_IMAGE, idx);
        }

        @JavascriptInterface
        public void turnOnStarIcon(boolean flag) {
            LogUtils.d(TAG, "turnOnStarIcon() flag=" + flag);
            setStarIcon(flag);
        }

        @JavascriptInterface
        public void printDebug(String debugMsg) {
            LogUtils.d(TAG, "printDebug() msg: " + debugMsg);
        }

        @JavascriptInterface
        public void storeMetaKeyValue(String key, String value) {
            LogUtils.d(TAG, "storeMetaKeyValue() key=" + key + ", value=" + value);
            // Runs on the bridge thread. metaMap is a synchronized map, so UI-thread reads stay
            // consistent.
            setMetaValue(key, value);
        }
    }
}
