/*
 * Stand-in for the Kakao SDK's Session, which no registry serves: a sign-in service for the
 * device's KakaoTalk account. It hands out an access token that is made once per install (random)
 * and kept in the SharedPreferences file "kakao_session" under the key "access_token", so every
 * open gives the same token. The callback is posted to the main looper, as a real sign-in answers
 * later.
 */
package com.kakao;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Locale;
import java.util.UUID;

public class Session {

    public interface OpenCallback {
        void onSessionOpened(String accessToken);
    }

    private static final String PREFS_NAME = "kakao_session";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    private static Session currentSession;

    private final Context context;
    private final AuthType authType;

    private Session(Context context, AuthType authType) {
        this.context = context;
        this.authType = authType;
    }

    public static synchronized void initialize(Context context, AuthType authType) {
        if (context == null || authType == null) {
            throw new IllegalArgumentException("context and authType are needed");
        }
        currentSession = new Session(context.getApplicationContext(), authType);
    }

    public static synchronized Session getCurrentSession() {
        if (currentSession == null) {
            throw new IllegalStateException("Session.initialize() was not called");
        }
        return currentSession;
    }

    public void open(Activity activity, final OpenCallback callback) {
        if (activity == null || callback == null) {
            throw new IllegalArgumentException("activity and callback are needed");
        }
        final String token = obtainToken();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onSessionOpened(token);
            }
        });
    }

    private String obtainToken() {
        synchronized (Session.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_ACCESS_TOKEN, null);
            if (token == null) {
                token = authType.name().toLowerCase(Locale.ROOT) + "-" + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_ACCESS_TOKEN, token).commit();
            }
            return token;
        }
    }
}
