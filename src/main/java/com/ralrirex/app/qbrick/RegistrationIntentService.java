/*
 * Fetches a GCM token, registers it with the Qbrick server unless preferences already hold it,
 * records the ID the server assigned to it, and subscribes the token to topics. onHandleIntent
 * gets the token and calls sendRegistrationToServer. That method's asynchronous server call
 * continues in storeRegisteredTokenId once the server accepts the token, while subscribeTopics
 * runs as soon as the request has been queued, not after the reply. PreferenceHelper storage is
 * the shared state: the stored token, its ID and the login status. Each ending path sends the
 * QBRICK_ACTION_DEVICE_TOKEN_REGISTRATION local broadcast, whether registration worked or not.
 */
package com.ralrirex.app.qbrick;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;
import com.ralrirex.app.qbrick.model.DeviceToken;
import com.ralrirex.app.qbrick.model.DeviceTokenDetail;
import com.ralrirex.app.qbrick.model.DeviceTokenPref;

import java.io.IOException;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class RegistrationIntentService extends IntentService {

    /**
     * Action of the local broadcast sent when a registration attempt ends, successful or not;
     * receivers must register for this exact string.
     */
    public static final String QBRICK_ACTION_DEVICE_TOKEN_REGISTRATION =
            "com.ralrirex.app.qbrick.action.device_token_registration";

    private static final String TAG = "RegistrationIntentService";
    /**
     * Topic names subscribed under "/topics/"; for "global" the subscription path is
     * "/topics/global".
     */
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // Locks on the TAG constant around the whole sequence, so the token fetch, server
            // request and topic subscription of one run do not interleave with another run locking
            // the same object.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                // Requests a token for the sender ID from resources with scope "GCM"; this
                // blocking network call runs on IntentService's worker thread, and any exception
                // it throws lands in the catch below.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId),
                        "GCM", null);

                LogUtils.i(TAG, "GCM Registration Token received");

                sendRegistrationToServer(token);

                // Subscribe to topic channels
                subscribeTopics(token);
            }
        } catch (Exception e) {
            // Any exception from the token fetch, registration setup or topic subscription ends
            // here; the broadcast lets waiting UI continue even though nothing was stored.
            LogUtils.d(TAG, "Failed to complete token refresh", e);
            broadcastTokenRegistration();
        }
    }

    private void broadcastTokenRegistration() {
        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent(QBRICK_ACTION_DEVICE_TOKEN_REGISTRATION);
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * Persist registration to the Qbrick server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(final String token) {
        LogUtils.d(TAG, "sendRegistrationToServer()");

        PreferenceHelper prefHelper = new PreferenceHelper(this);
        DeviceTokenPref tokenPref = prefHelper.getPrefDeviceToken();

        // by comparing gcm token, check whether it is registered previously.
        if (tokenPref != null) {
            // A stored token equal to the new one means the server already has it and its ID is
            // saved, so no request is made.
            if (tokenPref.getToken().equals(token)) {
                LogUtils.d(TAG, "sendRegistrationToServer(): Registered Already!!!");
                broadcastTokenRegistration();
                return;
            } else {
                LogUtils.d(TAG, "sendRegistrationToServer(): " +
                        "Changing device token to be registered in server from now!!");
                // A different stored token is stale; clearing it before registering means
                // preferences never pair the new token with the old ID if the request below fails.
                prefHelper.clearPrefDeviceToken();
            }
        }

        // Registration is attempted only while the login flag in preferences is set; otherwise the
        // token is dropped and the UI is released.
        boolean loggedIn = prefHelper.getPrefQbrickLoginStatus();
        if (!loggedIn) {
            LogUtils.wtf(TAG, "Cannot register token!! Not logged in!");
            if (tokenPref != null) {
                prefHelper.clearPrefDeviceToken();
            }
            broadcastTokenRegistration();
            return;
        }

        // register device token to our Qbrick server.
        QbrickApplication qbrickApplication = (QbrickApplication)getApplication();
        DeviceToken deviceToken = new DeviceToken(token);
        // Retrofit queues this request and returns at once, so onHandleIntent moves on to
        // subscribeTopics before either callback runs.
        qbrickApplication.getRestService().registerDeviceToken(deviceToken, new Callback<Response>() {
            @Override
            public void success(Response dummy, Response response) {
                LogUtils.d(TAG, "Token registered successfully!");
                // Keeps the session cookie from this response for the follow-up request that
                // fetches the token list.
                QbrickApplication.setCookieFromResponse(response);

                // NOTE: Do not save preference here, as the registration might be failed for the
                // Qbrick server. The full procedure is done only after storing deviceToken ID.
                storeRegisteredTokenId(token);
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                LogUtils.wtf(TAG, "Failed to register the token!");
                broadcastTokenRegistration();
            }
        });
    }

    private void storeRegisteredTokenId(final String token) {
        LogUtils.d(TAG, "storeRegisteredTokenId()");

        QbrickApplication qbrickApplication = (QbrickApplication)getApplication();
        // Asks the server for all device tokens and searches them for the one just registered,
        // because the ID is not read from the register call's response.
        qbrickApplication.getRestService().getDeviceTokens(new Callback<List<DeviceTokenDetail>>() {
            @Override
            public void success(List<DeviceTokenDetail> deviceTokenDetails, Response response) {
                QbrickApplication.setCookieFromResponse(response);

                for (DeviceTokenDetail detail : deviceTokenDetails) {
                    // Matches by token string; the first matching entry decides the outcome and
                    // any later duplicates are ignored.
                    if (!token.equals(detail.getToken())) continue;

                    int tokenId = detail.obtainTokenId();
                    // Only a positive ID is stored; storing token and ID together is what makes
                    // the next run stop at the equality check in sendRegistrationToServer.
                    if (tokenId > 0) {
                        PreferenceHelper prefHelper = new PreferenceHelper(RegistrationIntentService.this);
                        prefHelper.setPrefDeviceToken(tokenId, token);
                        LogUtils.d(TAG, "Token ID is stored!! ID=" + tokenId);
                    } else {
                        LogUtils.wtf(TAG, "Found token, but cannot extract token ID!!!");
                    }

                    broadcastTokenRegistration();
                    return;
                }

                // We cannot find token in the list, which is strange.
                LogUtils.wtf(TAG, "Cannot find token in tokens from server!!!");
                // Reached when the list is empty or has no matching token; nothing is stored, so
                // the next run registers again.
                broadcastTokenRegistration();
            }

            @Override
            public void failure(RetrofitError retrofitError) {
                LogUtils.wtf(TAG, "Failed to get token list from server!!");
                broadcastTokenRegistration();
            }
        });
    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the TOPICS constant.
     *
     * @param token GCM token
     * @throws IOException if unable to reach the GCM PubSub service
     */
    private void subscribeTopics(String token) throws IOException {
        // Subscribes once per topic; an IOException from any subscription skips the remaining ones
        // and goes to onHandleIntent's catch.
        for (String topic : TOPICS) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
