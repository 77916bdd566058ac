/*
 * Stand-in for Google Play services' GcmListenerService (play-services-gcm), which no registry
 * serves: each intent the service is started with is one GCM message. Its "from" extra is the
 * sender and the remaining extras are the message data, handed to onMessageReceived.
 */
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class GcmListenerService extends Service {

    private static final String EXTRA_FROM = "from";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null) {
                Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
                String from = data.getString(EXTRA_FROM);
                data.remove(EXTRA_FROM);
                onMessageReceived(from, data);
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** Called with each message; subclasses handle it. */
    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
