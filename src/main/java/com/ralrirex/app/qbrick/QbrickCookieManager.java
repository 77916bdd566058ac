/*
 * Reads and writes the web session cookie in Android's WebView CookieManager for a single root URL
 * held by a singleton; the default root is used until setRootUrl changes it. getSessionCookie and
 * setSessionCookie both split a cookie string on semicolons and pick the first item that starts
 * with SESSION_NAME. deleteSessionCookie clears the whole cookie store.
 */
package com.ralrirex.app.qbrick;

import android.os.Build;
import android.webkit.CookieManager;

import com.google.common.base.Splitter;

public class QbrickCookieManager {
    private static final String TAG = "QbrickCookieManager";
    private static final String DEFAULT_ROOT_URL = "http://www.pollsite.example";
    private static final String SESSION_NAME = "_tango-rails_session";

    // Singleton instance
    private static QbrickCookieManager singletonInstance;

    // instance members
    private String rootUrl;

    private QbrickCookieManager() {
        LogUtils.d(TAG, "QbrickCookieManager constructor()!!!");
        rootUrl = DEFAULT_ROOT_URL;
    }

    // static codes
    static {
        singletonInstance = new QbrickCookieManager();
    }

    public static QbrickCookieManager getInstance() {
        return singletonInstance;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public String getRootUrl() {
        return rootUrl;
    }

    public String getSessionCookie() {
        CookieManager cookieManager = CookieManager.getInstance();
        // getCookie returns every cookie for the URL as one "name=value; name=value" string, or
        // null when there are none.
        String cookies = cookieManager.getCookie(rootUrl);

        LogUtils.d(TAG, "getSessionCookie(): cookies present: " + (cookies != null));

        String result = null;
        if (cookies != null) {
            // For "x=1; _tango-rails_session=abc" the trimmed items are "x=1" and
            // "_tango-rails_session=abc", and the second is returned whole, name included.
            Iterable<String> cookieList = Splitter.on(';').trimResults().split(cookies);
            for (String s : cookieList) {
                LogUtils.d(TAG, "A cookie item checked");
                // This is a prefix match, so any cookie whose name begins with SESSION_NAME also
                // matches.
                if (s.startsWith(SESSION_NAME)) {
                    LogUtils.d(TAG, "Found session cookie");
                    result = s;
                    break;
                }
            }
        } else {
            LogUtils.d(TAG, "cookie for "+ rootUrl +" is null!!!!");
            // Returns null both when there are no cookies and when none matches; only the second
            // case logs as wtf.
            return null;
        }

        if (result == null) {
            LogUtils.wtf(TAG, "Session cookie: null");
        }
        return result;
    }

    public boolean setSessionCookie(String cookies) {
        LogUtils.d(TAG, "setSessionCookie()");

        // Splitter.split throws NullPointerException on null, so cookies must be non-null.
        Iterable<String> cookieList = Splitter.on(';').trimResults().split(cookies);
        String newSessionCookie = null;
        for (String s : cookieList) {
            LogUtils.d(TAG, "A cookie item checked");
            if (s.startsWith(SESSION_NAME)) {
                LogUtils.d(TAG, "Found session cookie");
                newSessionCookie = s;
                break;
            }
        }

        boolean success = false;
        if (newSessionCookie == null) {
            LogUtils.wtf(TAG, "setSessionCookie() failed!!");
        } else {
            // Only the session item is stored under rootUrl; the other items in the string are
            // dropped.
            CookieManager.getInstance().setCookie(rootUrl, newSessionCookie);
            success = true;
            LogUtils.d(TAG, "setSessionCookie() OK!! rootUrl: " + rootUrl);
        }

        return success;
    }

    public static void deleteSessionCookie() {
        // From API 21 the asynchronous removeAllCookies is used with no callback; older versions
        // use the synchronous removeAllCookie. Both remove every cookie, not only the session.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
        } else {
            CookieManager.getInstance().removeAllCookie();
        }
    }

}
