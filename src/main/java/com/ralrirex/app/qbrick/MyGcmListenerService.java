/*
 * Handles incoming GCM push messages. It reads the "content", "post_id" and "url" fields from the
 * payload and logs them. If the user's notification main switch is on, it posts a system
 * notification that opens MainActivity with the url, then sends an in-process broadcast so open
 * screens can react.
 */
package com.ralrirex.app.qbrick;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * Action of the local broadcast sent after each shown notification; only receivers registered
     * through LocalBroadcastManager in this process get it.
     */
    public static final String QBRICK_ACTION_GCM_RECEIVED = "com.ralrirex.app.qbrick.action.gcm_received";
    private static final String TAG = "MyGcmListenerService";

    @Override
    public void onMessageReceived(String from, Bundle data) {
        LogUtils.d(TAG, "GCM: From: " + from);
        LogUtils.d(TAG, "GCM: Data: " + data.toString());
        // Bundle.getString returns null for a missing key, so content or url may be null from here
        // on; post_id is only logged.
        String content = data.getString("content");
        String postId = data.getString("post_id");
        String url = data.getString("url");
        LogUtils.d(TAG, "GCM: content: " + content);
        LogUtils.d(TAG, "GCM: post_id: " + postId);
        LogUtils.d(TAG, "GCM: url: " + url);

        final PreferenceHelper ph = new PreferenceHelper(this);
        // The switch defaults to true when never set, so a fresh install shows notifications; when
        // it is off, neither the notification nor the broadcast happens.
        if(ph.getPrefNotificationMainSwitch()) {
            sendNotification(content, url);
            broadcastGcmReceiveEvent();
        }
    }

    // Creates notification
    private void sendNotification(String content, String url) {
        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, an existing MainActivity in the task has the activities above it removed
        // instead of a second copy being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(MainActivity.KEY_NOTIFICATION_INTENT_URL, url);
        // FLAG_ONE_SHOT lets this pending intent be sent only once. The url travels as an extra so
        // MainActivity can open it; FLAG_UPDATE_CURRENT puts this message's url in a pending intent
        // that an earlier, untapped message left.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The large icon is decoded from resources again for every message.
        Bitmap bm = BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher_kimvote);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setLargeIcon(bm)
                .setSmallIcon(R.drawable.ic_stat_ic_notification)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(content)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id is always 0, so each new message replaces the previous notification
        // rather than adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void broadcastGcmReceiveEvent() {
        Intent gcmReceived = new Intent(QBRICK_ACTION_GCM_RECEIVED);
        LocalBroadcastManager.getInstance(this).sendBroadcast(gcmReceived);
    }
}
