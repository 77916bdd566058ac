/*
 * Robolectric tests for device-token registration, push-message handling and the language setting.
 * The services are built with buildService and run directly through onHandleIntent or
 * startCommand. Their effects are observed through counted local broadcasts, the server's request
 * count and stored values, and the notification manager. receiveMessage followed by tap feeds the
 * intent a notification would open into MainActivity.onNewIntent.
 */
package com.ralrirex.app.qbrick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;
import com.ralrirex.app.qbrick.model.DeviceTokenPref;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.atomic.AtomicInteger;

public class PushSettingsTest extends AppTestBase {

    @Test
    public void registrationStoresTheServersIdAndASecondRunSkipsTheServer() throws Exception {
        MainActivity main = launchLoggedIn();
        // Launching while logged in starts the registration service; its intent is then reused to
        // run the service by hand.
        Intent intent = shadowOf(main).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), intent.getComponent().getClassName());
        // The counter is registered before the service runs so its broadcast cannot be missed.
        AtomicInteger broadcasts = countBroadcasts(RegistrationIntentService.QBRICK_ACTION_DEVICE_TOKEN_REGISTRATION);
        PreferenceHelper preferenceHelper = new PreferenceHelper(main);

        Robolectric.buildService(RegistrationIntentService.class, intent).get().onHandleIntent(intent);
        // The test waits for the counter rather than asserting at once, because local broadcasts
        // are delivered later through the main looper.
        waitFor(() -> broadcasts.get() == 1);
        DeviceTokenPref stored = preferenceHelper.getPrefDeviceToken();
        // The same token is requested again here so it can be compared with the stored one.
        String token = InstanceID.getInstance(main).getToken(main.getString(R.string.gcm_defaultSenderId), "GCM", null);
        assertEquals(token, stored.getToken());
        assertEquals(server.getDeviceId(EMAIL, token), stored.getId());
        assertTrue(main.getSharedPreferences("gcm_pubsub", Context.MODE_PRIVATE)
                .getStringSet("subscriptions", null).contains("/topics/global"));

        // The second run, with a token already stored, must still broadcast but send no requests,
        // so the request count must not change.
        int requests = server.getRequestCount();
        Robolectric.buildService(RegistrationIntentService.class, intent).get().onHandleIntent(intent);
        waitFor(() -> broadcasts.get() == 2);
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void registrationWhileLoggedOutEndsWithItsBroadcast() {
        AtomicInteger broadcasts = countBroadcasts(RegistrationIntentService.QBRICK_ACTION_DEVICE_TOKEN_REGISTRATION);
        // Nothing has logged in, yet the service must broadcast exactly once and make no server
        // request.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class);
        Robolectric.buildService(RegistrationIntentService.class, intent).get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, broadcasts.get());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void aMessageNotifiesAndBroadcastsOnlyWithTheSwitchOn() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AtomicInteger broadcasts = countBroadcasts(MyGcmListenerService.QBRICK_ACTION_GCM_RECEIVED);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager notifications = shadowOf(manager);

        receiveMessage("https://www.polls.example/posts/42");
        assertEquals(1, notifications.size());
        assertEquals(1, broadcasts.get());

        // Clearing notifications makes the count after the next message reflect only that message.
        manager.cancelAll();
        // commit writes the switch synchronously, so it is already off when the next message is
        // handled; the broadcast count must stay at 1.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(PreferenceHelper.PREF_KEY_NOTIFICATION_MAIN_SWITCH, false).commit();
        receiveMessage("https://www.polls.example/posts/43");
        assertEquals(0, notifications.size());
        assertEquals(1, broadcasts.get());
    }

    @Test
    public void aMessageRefreshesTheUnreadCircleAndItsUrlOpensItsScreen() throws Exception {
        MainActivity main = launchLoggedIn();
        View circle = main.findViewById(R.id.notification_circle);
        assertEquals(View.GONE, circle.getVisibility());
        // With an unread message on the server, a push should make the circle visible; waitFor
        // polls because the refresh finishes later.
        server.addMessage(EMAIL, "New answer", null);
        receiveMessage("https://www.polls.example/posts?tag=dogs");
        waitFor(() -> circle.getVisibility() == View.VISIBLE);

        // A newer message replaces the untapped one, and its tap opens its own URL.
        main.onNewIntent(tap(receiveMessage("https://www.polls.example/posts/42#answer-7")));
        Intent detail = shadowOf(main).getNextStartedActivityForResult().intent;
        // The posts/42#answer-7 URL must turn into a detail start with id 42 and anchor answer-7
        // as extras.
        assertEquals(42, detail.getIntExtra("POLL_IDX", 0));
        assertEquals("answer-7", detail.getStringExtra("POLL_ANCHOR"));

        main.onNewIntent(tap(receiveMessage("https://www.qbrick.example/posts?tag=cats")));
        assertEquals("https://www.qbrick.example/posts?tag=cats", loadedUrl(pageWebView(main)));

        main.onNewIntent(tap(receiveMessage("https://www.polls.example/messages")));
        assertEquals("https://www.qbrick.example/messages", loadedUrl(pageWebView(main)));
    }

    @Test
    public void choosingALanguageAppliesIt() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragment fragment =
                (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ListPreference lang = (ListPreference) fragment.findPreference("pref_key_lang");
        Context app = RuntimeEnvironment.getApplication();

        // Each choice must switch string resources at once: "All" for en, then "전체" for ko, with
        // the summary showing the chosen entry's label.
        choose(lang, "en");
        assertEquals("All", app.getString(R.string.title_tab_list_all));
        choose(lang, "ko");
        assertEquals("전체", app.getString(R.string.title_tab_list_all));
        assertEquals("한국어", lang.getSummary().toString());
    }

    /** What the language dialog does with the picked value. */
    private static void choose(ListPreference preference, String value) {
        // The listener must accept the value, and setValue comes after it, so the listener runs
        // while the old value is still stored.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        preference.setValue(value);
    }

    /** Delivers a push message to MyGcmListenerService; returns the notification it posted, if any. */
    private static Notification receiveMessage(String url) {
        Intent message = new Intent().putExtra("from", "123456789012")
                .putExtra("content", "New answer").putExtra("post_id", "42").putExtra("url", url);
        // create() runs first, then startCommand passes the message with flags 0 and start id 1.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        Context context = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looks up the notification posted with id 0; this is null when none was posted, as when
        // the switch is off.
        return shadowOf(manager).getNotification(0);
    }

    /** The intent a tap on the notification hands to MainActivity. */
    private static Intent tap(Notification notification) throws Exception {
        // Sending the PendingIntent records an activity start on the application, which
        // getNextStartedActivity then returns.
        notification.contentIntent.send();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static AtomicInteger countBroadcasts(String action) {
        final AtomicInteger count = new AtomicInteger();
        // LocalBroadcastManager queues each broadcast and delivers it on the main looper, so the
        // count only rises after the looper idles.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                count.incrementAndGet();
            }
        }, new IntentFilter(action));
        return count;
    }
}
