/*
 * Stand-in for the Facebook SDK's LoginManager, which no registry serves: a sign-in service for
 * the device's Facebook account. It hands out an access token that is made once per install
 * (random) and kept in the SharedPreferences file "facebook_login" under the key "access_token",
 * so every log-in gives the same token. The callback is posted to the main looper, as a real
 * sign-in answers later. FacebookSdk.sdkInitialize must have been called first
 * (IllegalStateException otherwise).
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookSdk;

import java.util.UUID;

public class LoginManager {

    public interface Callback {
        void onSuccess(String accessToken);
    }

    private static final String PREFS_NAME = "facebook_login";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private static LoginManager instance;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void logIn(Activity activity, final Callback callback) {
        Context context = FacebookSdk.getApplicationContext();
        if (activity == null || callback == null) {
            throw new IllegalArgumentException("activity and callback are needed");
        }
        final String token = obtainToken(context);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(token);
            }
        });
    }

    private static synchronized String obtainToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_ACCESS_TOKEN, null);
        if (token == null) {
            token = "facebook-" + UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_ACCESS_TOKEN, token).commit();
        }
        return token;
    }
}
