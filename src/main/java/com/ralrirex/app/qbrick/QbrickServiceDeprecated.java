/*
 * Offers a fixed user identity and an asynchronous poll insert. executeInsertPollTask runs
 * insertPoll on a background thread through InsertPollAsyncTask and reports the result to the
 * caller's callback on the main thread. Because insertPoll returns null, every insert ends in
 * onFail.
 */
package com.ralrirex.app.qbrick;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;

import com.google.common.base.Preconditions;
import com.ralrirex.app.qbrick.model.Poll;

import java.lang.ref.WeakReference;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class QbrickServiceDeprecated {
    /**
     * onSuccess receives the resulting object; onFail carries no detail about the failure.
     */
    public interface TangoServiceCallback<T> {
        void onSuccess(T passedObject);
        void onFail();
    }

    private static final String TAG = "QbrickServiceDeprecated";

    private Context context;
    private ContentResolver contentResolver;
    private String schemeHost;
    private QbrickSettings qbrickSettings;

    @Inject
    public QbrickServiceDeprecated(Context context, QbrickSettings qbrickSettings) {
        this.qbrickSettings = qbrickSettings;
        this.context = context;
        this.contentResolver = context.getContentResolver();


    }

    public String getMyEmail() {

        // A fixed address, not read from any account or setting.
        return "noname@mail.example";
    }

    public String getMyNickname() {

        return "nonameTest";
    }

    /**
     * Inserts the given poll; not implemented, always returns null
     */
    private Poll insertPoll(Poll poll) {
        return null;
    }

    /**
     * Calls the execute method of {@link InsertPollAsyncTask}
     */
    public void executeInsertPollTask(Poll poll, TangoServiceCallback<Poll> callback) {
        InsertPollAsyncTask task = new InsertPollAsyncTask(this, callback);
        task.execute(poll);
    }


    private static class InsertPollAsyncTask extends AsyncTask<Poll, Void, Poll> {
        /**
         * Held weakly so that a pending task does not keep the caller alive; if the callback has
         * been collected, the result is dropped silently.
         */
        private final WeakReference<TangoServiceCallback<Poll>> callback;
        /**
         * Held strongly, so the service stays reachable until the task finishes.
         */
        private final QbrickServiceDeprecated qbrickServiceDeprecated;

        InsertPollAsyncTask(QbrickServiceDeprecated qbrickServiceDeprecated, TangoServiceCallback<Poll> callback) {
            this.qbrickServiceDeprecated = qbrickServiceDeprecated;
            this.callback = new WeakReference<TangoServiceCallback<Poll>>(callback);
        }

        @Override
        protected Poll doInBackground(Poll... params) {
            // Exactly one poll per execute call; none or more throws IllegalArgumentException.
            Preconditions.checkArgument(params.length == 1);
            return qbrickServiceDeprecated.insertPoll(params[0]);
        }

        @Override
        protected void onPostExecute(Poll poll) {
            if (callback.get() != null) {
                // A null result from insertPoll is the only failure signal.
                if (poll != null) {
                    callback.get().onSuccess(poll);
                } else {
                    callback.get().onFail();
                }
            }
        }
    }

}
