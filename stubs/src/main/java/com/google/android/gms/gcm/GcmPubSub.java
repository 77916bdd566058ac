/*
 * Stand-in for Google Play services' GcmPubSub (play-services-gcm), which no registry serves:
 * records topic subscriptions. Each subscribed topic (e.g. "/topics/global") is added to the
 * string set under the key "subscriptions" in the SharedPreferences file "gcm_pubsub".
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static final String PREFS_NAME = "gcm_pubsub";
    private static final String KEY_SUBSCRIPTIONS = "subscriptions";

    private final Context context;

    private GcmPubSub(Context context) {
        this.context = context;
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context.getApplicationContext());
    }

    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (registrationToken == null || registrationToken.isEmpty()) {
            throw new IOException("no registration token");
        }
        if (topic == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        synchronized (GcmPubSub.class) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            Set<String> topics = new HashSet<>(prefs.getStringSet(KEY_SUBSCRIPTIONS, new HashSet<String>()));
            topics.add(topic);
            prefs.edit().putStringSet(KEY_SUBSCRIPTIONS, topics).commit();
        }
    }
}
