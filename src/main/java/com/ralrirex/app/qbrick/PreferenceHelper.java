/*
 * Reads and writes app settings in a SharedPreferences store, either one passed in or the
 * context's default store. It keeps a device token as an id and string pair, which is saved only
 * when both are valid and read back only when both are present. It also reads the notification
 * main switch and a login status flag keyed by QbrickSettings.
 */
package com.ralrirex.app.qbrick;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.ralrirex.app.qbrick.model.DeviceTokenPref;

public class PreferenceHelper {
    public static final String PREF_KEY_DEVICE_TOKEN_ID = "pref_key_device_token_id";
    public static final String PREF_KEY_DEVICE_TOKEN_STRING = "pref_key_device_token_string";
    public static final String PREF_KEY_NOTIFICATION_MAIN_SWITCH = "pref_key_notification_main_switch";
    private static final String TAG = "PreferenceHelper";
    private final SharedPreferences sp;

    public PreferenceHelper(SharedPreferences sharedPreferences) {
        Preconditions.checkNotNull(sharedPreferences);
        sp = sharedPreferences;
    }

    public PreferenceHelper(Context c) {
        sp = PreferenceManager.getDefaultSharedPreferences(c);
        // Checks the default store returned for the context and fails with IllegalStateException
        // if it is null.
        Preconditions.checkState(sp != null);
    }

    public void clearPrefDeviceToken() {
        SharedPreferences.Editor editor = sp.edit();
        editor.remove(PREF_KEY_DEVICE_TOKEN_ID);
        editor.remove(PREF_KEY_DEVICE_TOKEN_STRING);
        // apply() writes to disk in the background; the in-memory values change at once.
        editor.apply();
    }

    public void setPrefDeviceToken(int id, String t) {
        // Invalid input is only logged; nothing is written and any stored token stays as it was.
        if (id < 1) {
            LogUtils.wtf(TAG, "setPrefDeviceToken() but id is not positive integer!!!");
        } else if (Strings.isNullOrEmpty(t)) {
            LogUtils.wtf(TAG, "setPrefDeviceToken() but token is null or empty!!!");
        } else {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(PREF_KEY_DEVICE_TOKEN_ID, id);
            editor.putString(PREF_KEY_DEVICE_TOKEN_STRING, t);
            editor.apply();
        }
    }

    /**
     * Returns null unless the stored id is at least 1 and the token string is non-empty; the -1
     * default stands for an id that was never stored.
     */
    public DeviceTokenPref getPrefDeviceToken() {
        DeviceTokenPref dtp = null;
        int id = sp.getInt(PREF_KEY_DEVICE_TOKEN_ID, -1);
        if (id >= 1) {
            String t = sp.getString(PREF_KEY_DEVICE_TOKEN_STRING, null);
            if(!Strings.isNullOrEmpty(t)) {
                dtp = new DeviceTokenPref(id, t);
            }
        }
        return dtp;
    }

    public boolean getPrefQbrickLoginStatus() {
        boolean b = sp.getBoolean(QbrickSettings.PREF_KEY_QBRICK_LOGIN_STATUS, false);
        LogUtils.d(TAG, "getPrefQbrickLoginStatus() status=" + b);
        return b;
    }

    public boolean getPrefNotificationMainSwitch() {
        // Defaults to true, matching the behaviour when the user has never changed the switch.
        boolean b = sp.getBoolean(PREF_KEY_NOTIFICATION_MAIN_SWITCH, true);
        LogUtils.d(TAG, "getPrefNotificationMainSwitch() flag=" + b);
        return b;
    }
}
