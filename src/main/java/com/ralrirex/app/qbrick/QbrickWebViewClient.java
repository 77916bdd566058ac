package com.ralrirex.app.qbrick;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Base WebViewClient of the app's pages. It logs each callback under the tag a subclass sets and
 * otherwise keeps the WebView's default handling.
 */
public class QbrickWebViewClient extends WebViewClient {
    private String tag = "QbrickWebViewClient";

    protected void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        LogUtils.d(tag, "onPageStarted(): " + url);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        LogUtils.d(tag, "onPageFinished(): " + url);
        super.onPageFinished(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        LogUtils.d(tag, "onLoadResource(): " + url);
        super.onLoadResource(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        LogUtils.d(tag, "shouldOverrideUrlLoading(): " + url);
        return false;
    }
}
