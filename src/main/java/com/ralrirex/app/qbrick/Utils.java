/*
 * Static helpers used across the app: JSON conversion through one shared Gson instance, readable
 * names for activity result codes, switching the WebView cache on or off, creating timestamped
 * JPEG files in a pictures folder named after the app, a media-scanner broadcast, and lenient
 * integer parsing. Most methods stand alone; createJpegUri builds on createJpegFile, which builds
 * on prepareImageDir.
 */
package com.ralrirex.app.qbrick;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

    private static final String TAG = "Utils";

    /**
     * Built once in the static block and reused by every call; a Gson instance can be shared
     * across threads.
     */
    private static final Gson gson;

    static {
        gson = new GsonBuilder().create();
    }

    public static String toJson(Object o) {
        return gson.toJson(o);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    public static <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    /**
     * Maps the three standard result codes to their constant names. Any other code, for example 5,
     * is logged as an error and returned as "Unknown Activity result code: 5".
     */
    public static String getActivityResultCodeString(int resultCode) {
        String codeString;
        if (resultCode == Activity.RESULT_OK) {
            codeString = "RESULT_OK";
        } else if (resultCode == Activity.RESULT_CANCELED) {
            codeString = "RESULT_CANCELED";
        } else if (resultCode == Activity.RESULT_FIRST_USER) {
            codeString = "RESULT_FIRST_USER";
        } else {
            codeString = "Unknown Activity result code: " + resultCode;
            LogUtils.e("Activity", codeString);
        }
        return codeString;
    }

    /**
     * Points at a subfolder of the app's private cache dir, so the system may clear it when
     * storage runs low; the folder is not created here.
     */
    public static String getQbrickWebViewCacheDir(Context c) {
        return new File(c.getCacheDir(), "QbrickWebViewCache").getPath();
    }

    /**
     * A null cacheDir leaves the settings as they were; it does not switch the cache off.
     */
    public static void enableWebViewCache(WebView webView, String cacheDir) {
        if (cacheDir != null) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
            webView.getSettings().setAppCachePath(cacheDir);
            webView.getSettings().setAppCacheEnabled(true);
        }
    }

    public static void disableWebViewCache(WebView webView) {
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
    }

    /**
     * Return a URI to a new JPEG file with a timestamp in the filename.
     */
    public static Uri createJpegUri(Context c, boolean isPublic) throws IOException {
        return Uri.fromFile(createJpegFile(c, isPublic));
    }

    /**
     * createTempFile creates the empty file on disk and inserts random digits between the
     * timestamp prefix and ".jpg", so two calls in the same second still get distinct names. The
     * timestamp uses the default time zone.
     */
    public static File createJpegFile(Context c, boolean isPublic) throws IOException {
        File imageDir = prepareImageDir(c, isPublic);
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        return File.createTempFile(timestamp, ".jpg", imageDir);
    }

    /**
     * isPublic picks the shared Pictures folder, which outlives the app, instead of the
     * app-specific external folder. Either way the app name becomes a subfolder, and mkdirs does
     * nothing if it already exists.
     */
    public static File prepareImageDir(Context c, boolean isPublic) {
        String dirName = c.getString(R.string.app_name);
        File imageDir;
        if (isPublic) {
            imageDir = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES), dirName);
        } else {
            imageDir = new File(c.getExternalFilesDir(Environment.DIRECTORY_PICTURES), dirName);
        }
        imageDir.mkdirs();
        return imageDir;
    }

    /**
     * Asks the media scanner to index the file at uri, so that a saved photo shows up in gallery
     * apps.
     */
    public static void broadcastMediaScanIntent(Context c, Uri uri) {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScanIntent.setData(uri);
        c.sendBroadcast(mediaScanIntent);
    }

    /**
     * Returns -1 for null, and also for text that is not an integer, which is logged too; "42"
     * gives 42.
     */
    public static int parseNonNegativeInt(String s) {
        int ret = -1;
        try {
            if (s != null) {
                ret = Integer.parseInt(s);
            }
        } catch (NumberFormatException e) {
            LogUtils.wtf(TAG, "parseNonNegativeInt(): Error!!! s=" + s);
        }
        return ret;
    }
}
