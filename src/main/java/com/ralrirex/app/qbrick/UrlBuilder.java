package com.ralrirex.app.qbrick;

import com.google.common.base.Preconditions;
import com.google.common.base.Verify;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlBuilder {
    private static final String TAG = "UrlBuilder";
    /**
     * True until the first parameter is added; it picks "?" over "&" and blocks further paths.
     */
    private boolean firstParam = true;
    private StringBuilder url;

    public UrlBuilder(String baseUrl) {
        url = new StringBuilder(baseUrl);
    }

    public UrlBuilder addPath(String path) {
        // Throws IllegalStateException once a parameter has been added, so path text never lands
        // after the query.
        Preconditions.checkState(firstParam);
        url.append(path);
        return this;
    }

    public UrlBuilder addPath(int num) {
        return addPath(String.valueOf(num));
    }

    public UrlBuilder addParam(String key, String value) {
        if (firstParam) {
            firstParam = false;
            url.append("?");
        } else {
            url.append("&");
        }

        try {
            // Only the value is encoded; the key is appended as given.
            url.append(key + "=" + URLEncoder.encode(value, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            String errorMsg = "UnsupportedEncodingExeption occurred for the string = " + value;
            LogUtils.wtf(TAG, errorMsg);
            // Java always supports UTF-8, so this branch is not expected; if reached, it logs and
            // Verify throws VerifyException.
            Verify.verify(false, errorMsg);
        }
        return this;
    }

    public UrlBuilder addParam(String key, int value) {
        return addParam(key, String.valueOf(value));
    }

    public String build() {
        return url.toString();
    }
}
