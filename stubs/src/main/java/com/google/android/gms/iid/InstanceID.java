/*
 * Stand-in for Google Play services' InstanceID (play-services-gcm), which no registry serves:
 * gives this install's GCM registration token. The token is made once (random) and kept in the
 * SharedPreferences file "gcm_instance_id" under the key "token", so every call returns the same
 * token.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.UUID;

public class InstanceID {

    private static final String PREFS_NAME = "gcm_instance_id";
    private static final String KEY_TOKEN = "token";

    private final Context context;

    private InstanceID(Context context) {
        this.context = context;
    }

    public static InstanceID getInstance(Context context) {
        return new InstanceID(context.getApplicationContext());
    }

    public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
        if (authorizedEntity == null || authorizedEntity.isEmpty()) {
            throw new IOException("INVALID_PARAMETERS: no authorized entity");
        }
        synchronized (InstanceID.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String token = prefs.getString(KEY_TOKEN, null);
            if (token == null) {
                token = UUID.randomUUID().toString().replace("-", "")
                        + UUID.randomUUID().toString().replace("-", "");
                prefs.edit().putString(KEY_TOKEN, token).commit();
            }
            return token;
        }
    }
}
