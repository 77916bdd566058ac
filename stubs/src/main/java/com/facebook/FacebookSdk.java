/*
 * Stand-in for the Facebook SDK's FacebookSdk, which no registry serves: sdkInitialize remembers
 * the application context, which the login stand-in (com.facebook.login.LoginManager) needs.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static Context applicationContext;

    private FacebookSdk() {
    }

    public static synchronized void sdkInitialize(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        applicationContext = context.getApplicationContext();
    }

    /** The remembered application context; IllegalStateException before sdkInitialize. */
    public static synchronized Context getApplicationContext() {
        if (applicationContext == null) {
            throw new IllegalStateException("FacebookSdk.sdkInitialize() was not called");
        }
        return applicationContext;
    }
}
