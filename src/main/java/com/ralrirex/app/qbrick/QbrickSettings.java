/*
 * Wraps the app's SharedPreferences for language, developer mode, server address and login state,
 * and builds the server's page URLs. The login methods write a login type and a status flag
 * through apply(). isLoggedIn, getLoginType and getLoginTypeString read those values back. Every
 * URL builder starts from getServerUrlPrefix, which returns the fixed PROD_SERVER_ADDR.
 * getServerBaseUrl and toServerUrl resolve relative paths against the main URL with its trailing
 * slash.
 */
package com.ralrirex.app.qbrick;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Verify;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QbrickSettings {
    private static final String TAG = "QbrickSettings";

    // App preferences.
    private static final String PREF_KEY_USE_PROD_SERVER = "pref_key_use_prod_server";
    private static final String PREF_KEY_LANG = "pref_key_lang";
    private static final String PREF_KEY_DEVELOPER_MODE = "pref_key_developer_mode";
    private static final String PREF_KEY_USE_WEBVIEW_CACHE = "pref_key_use_webview_cache";
    private static final String PREF_KEY_SERVER_ADDR = "pref_key_server_addr";
    private static final String PREF_KEY_MANUAL_SERVER_ADDR = "pref_key_manual_server_addr";

    private final SharedPreferences sharedPreferences;

    @Inject
    public QbrickSettings(SharedPreferences sharedPreferences) {
        this.sharedPreferences = sharedPreferences;
    }

    /**
     * Returns "sys" when no language has been stored, so callers can pass the result straight to
     * changeLang.
     */
    public String getPrefLang() {
        String lang = sharedPreferences.getString(PREF_KEY_LANG, null);
        LogUtils.d(TAG, "getPrefLang(): " + lang);
        if(lang == null) lang = "sys";
        return lang;
    }

    /**
     * Accepts only "sys", "ko" or "en": any other value makes Preconditions throw
     * IllegalArgumentException, and null throws NullPointerException. The chosen language is not
     * written to preferences here.
     */
    public void changeLang(Context context, String lang) {
        Preconditions.checkArgument(lang.equals("sys") ||
                lang.equals("ko") || lang.equals("en"));

        // A fresh Configuration that sets only the locale, applied in place to this context's
        // Resources. "sys" maps to the JVM default locale, and "ko" maps to new Locale("ko").
        Configuration config = new Configuration();
        if(lang.equals("sys")) {
            config.locale = Locale.getDefault();
        } else {
            config.locale = new Locale(lang);
        }

        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        res.updateConfiguration(config, dm);
    }

    /**
     * QbrickWebBaseActivity.onCreate branches on this value, so it always takes the path that
     * enables the WebView cache.
     */
    public boolean getPrefUseWebviewCache() {
        return true; // always use cache.
    }

    public boolean getPrefDeveloperMode() {
        boolean mode = sharedPreferences.getBoolean(PREF_KEY_DEVELOPER_MODE, false);
        return mode;
    }

    /**
     * Falls back to PROD_SERVER_ADDR when nothing has been stored under the key.
     */
    public String getPrefServerAddr() {
        String addr = sharedPreferences.getString(PREF_KEY_SERVER_ADDR, PROD_SERVER_ADDR);
        return addr;
    }

    public String getPrefManualServerAddr() {
        String addr = sharedPreferences.getString(PREF_KEY_MANUAL_SERVER_ADDR, PROD_SERVER_ADDR);
        LogUtils.d(TAG, "getPrefManualServerAddr(): " + addr);
        return addr;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * later read sees the new value immediately.
     */
    private void setQbrickLoginStatus(boolean loginStatus) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(PREF_KEY_QBRICK_LOGIN_STATUS, loginStatus);
        editor.apply();
    }

    private boolean getQbrickLoginStatus() {
        // Defaults to false when the flag was never written, so a fresh install reports that the
        // user is logged out.
        boolean loginStatus = sharedPreferences.getBoolean(PREF_KEY_QBRICK_LOGIN_STATUS, false);
        LogUtils.d(TAG, "getLoginStatus() :" + loginStatus);
        return loginStatus;
    }

    public boolean isLoggedIn() {
        return getQbrickLoginStatus();
    }

    private void login() {
        // Should never call this outside of class.
        setQbrickLoginStatus(true);
    }

    /**
     * Each login variant stores its type and then sets the status, so any reader that sees the
     * status as true also finds a type.
     */
    public void loginNormal() {
        setLoginType(QbrickSettings.PREF_VALUE_LOGIN_TYPE_NORMAL);
        setQbrickLoginStatus(true);
    }

    public void loginKakao() {
        setLoginType(QbrickSettings.PREF_VALUE_LOGIN_TYPE_KAKAO);
        setQbrickLoginStatus(true);
    }

    public void loginFacebook() {
        setLoginType(QbrickSettings.PREF_VALUE_LOGIN_TYPE_FACEBOOK);
        setQbrickLoginStatus(true);
    }

    /**
     * Clears the status before resetting the type to NONE, the reverse of the login order.
     */
    public void logout() {
        setQbrickLoginStatus(false);
        setLoginType(QbrickSettings.PREF_VALUE_LOGIN_TYPE_NONE);
    }

    public int getLoginType() {
        // Get stored login type.
        // Return one of PREF_VALUE_LOGIN_TYPE_NONE, ...NORMAL, ...KAKAO, or ...FACEBOOK
        int loginType = sharedPreferences.getInt(PREF_KEY_QBRICK_LOGIN_TYPE, PREF_VALUE_LOGIN_TYPE_NONE);
        LogUtils.d(TAG, "getLoginType(): " + loginType);

        return loginType;
    }

    public String getLoginTypeString() {
        // Return login type as a String instead int (see getLoginType()).
        String loginTypeStr;

        int loginType = getLoginType();
        // Maps each stored constant to a name, for example 2 becomes "kakao". Values outside 0..3
        // give "unknown".
        if (loginType == PREF_VALUE_LOGIN_TYPE_NONE) {
            loginTypeStr = "none";
        } else if (loginType == PREF_VALUE_LOGIN_TYPE_NORMAL) {
            loginTypeStr = "normal";
        } else if (loginType == PREF_VALUE_LOGIN_TYPE_KAKAO) {
            loginTypeStr = "kakao";
        } else if (loginType == PREF_VALUE_LOGIN_TYPE_FACEBOOK) {
            loginTypeStr = "facebook";
        } else {
            loginTypeStr = "unknown";
        }

        return loginTypeStr;
    }

    public static final String PREF_KEY_QBRICK_LOGIN_STATUS = "pref_key_qbrick_login_status";
    public static final String PREF_KEY_QBRICK_LOGIN_TYPE = "pref_key_qbrick_login_type";

    /**
     * Values stored under PREF_KEY_QBRICK_LOGIN_TYPE. NONE, the default, covers both "never logged
     * in" and "logged out".
     */
    public static final int PREF_VALUE_LOGIN_TYPE_NONE = 0;
    public static final int PREF_VALUE_LOGIN_TYPE_NORMAL = 1;
    public static final int PREF_VALUE_LOGIN_TYPE_KAKAO = 2;
    public static final int PREF_VALUE_LOGIN_TYPE_FACEBOOK = 3;

    private void setLoginType(int loginType) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(PREF_KEY_QBRICK_LOGIN_TYPE, loginType);
        editor.apply();
    }

    // URLs.
    private static final String PROD_SERVER_ADDR = "https://www.qbrick.example";

    // Must end with a slash.
    private URL getServerBaseUrl() {
        String url = getTangoMainUrl();
        // getTangoMainUrl always appends "/", so this check holds for the fixed prefix. If it
        // failed, Verify would throw VerifyException. The slash makes relative paths resolve under
        // the root instead of replacing its last segment.
        Verify.verify(url.endsWith("/"));
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            // A malformed base URL is logged through wtf and rethrown unchecked, so callers never
            // receive an invalid base.
            LogUtils.wtf(TAG, "Bad server URL: " + url, e);
            throw new RuntimeException(e);
        }
    }

    public URL toServerUrl(String path) {
        URL url = null;
        try {
            url = new URL(getServerBaseUrl(), path);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return url;
    }

    /**
     * Returns the constant and not the stored server address, so every URL built below points at
     * PROD_SERVER_ADDR.
     */
    public String getServerUrlPrefix() {
        return PROD_SERVER_ADDR;
    }

    /**
     * Anything not starting with the prefix text followed by the end of the host (":", "/", "?",
     * "#" or nothing), including relative URLs, counts as external. A null url throws
     * NullPointerException.
     */
    public boolean isExternalUrl(String url) {
        boolean isInternalUrl = url.matches(Pattern.quote(getServerUrlPrefix()) + "([:/?#].*)?");
        return !(isInternalUrl);
    }

    // TANGO - Main
    public String getTangoMainUrl() {
        return getServerUrlPrefix() + "/";
    }

    public boolean isTangoMainUrl(String url) {
        // Exact string equality: the URL without the trailing slash, or one with a query or
        // fragment, does not match.
        return (url.equals(getTangoMainUrl()));
    }

    // TANGO - Posts
    public String getTangoPostsUrl() {
        return getServerUrlPrefix() + "/posts";
    }

    public boolean isTangoPostsUrl(String url) {
        return (url.equals(getTangoPostsUrl()));
    }

    // TANGO - Posts - Detail
    public String getTangoPostsDetailUrlPrefix() {
        // Detail URLs append the post number to this prefix, as in ".../posts/2345".
        return getServerUrlPrefix() + "/posts/";
    }

    // TANGO - Posts - Detail with anchor. (e.g. /posts/2345#answer-8575)
    public String getTangoPostsDetailUrl(int idx, String anchor) {
        // For example, idx 2345 with anchor "answer-8575" gives ".../posts/2345#answer-8575". A
        // null or empty anchor leaves out the "#".
        return (Strings.isNullOrEmpty(anchor))
                ? getTangoPostsDetailUrlPrefix() + idx
                : getTangoPostsDetailUrlPrefix() + idx + "#" + anchor;
    }

    // TANGO - Login
    public String getTangoLoginUrl() {
        return getServerUrlPrefix() + "/users/sign_in";
    }

    private String getTangoLogoutUrl() {
        return getServerUrlPrefix() + "/users/sign_out";
    }

    public boolean isTangoLoginUrl(String url) {
        return (url.equals(getTangoLoginUrl()));
    }

    public boolean isTangoLogoutUrl(String url) {
        // Compares against the private logout URL by exact equality, so a URL with a query string
        // does not count.
        return (url.equals(getTangoLogoutUrl()));
    }

    // TANGO - Profile
    public String getTangoProfileUrl() {
        return getServerUrlPrefix() + "/profiles/me";
    }

    // TANGO - Edit Avatar
    public String getTangoEditAvatarUrl() {
        return (getTangoProfileUrl() + "/edit_avatar");
    }

    public boolean isTangoEditAvatarUrl(String url) {
        // Prefix match, so sub-paths and query strings after the edit-avatar URL also count.
        return (url.startsWith(getTangoEditAvatarUrl()));
    }

    // TANGO - Add a poll.
    public String getAddPollUrl(int parentId) {
        // A negative parentId leaves out the parent parameter. 0 and above are appended, so 7
        // gives ".../posts/new?parent=7".
        return (parentId < 0)
                ? getServerUrlPrefix() + "/posts/new"
                : getServerUrlPrefix() + "/posts/new?parent=" + parentId;
    }

    // TANGO - Term of use.
    public String getTangoTermsUrl() {
        return getServerUrlPrefix() + "/help/terms";
    }

    // TANGO - Privacy.
    public String getTangoPrivacyUrl() {
        return getServerUrlPrefix() + "/help/privacy";
    }
}
