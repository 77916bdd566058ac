/*
 * Extends ShareActionProvider so that a choice in the share chooser reaches the registered
 * OnShareTargetSelectedListener through a custom OnChooseActivityListener. Each overridden setter
 * passes its value to super, records it, and then reinstalls that listener on the
 * ActivityChooserModel for the current history file. Nothing is installed until a share-target
 * listener has been set.
 */
package com.ralrirex.app.qbrick;

import android.content.Context;
import android.content.Intent;
import android.support.v7.internal.widget.ActivityChooserModel;
import android.support.v7.widget.ShareActionProvider;

public class QbrickShareActionProvider extends ShareActionProvider {

    private static final String TAG = "QbrickShareActionProvider";

    private Context context;
    private OnShareTargetSelectedListener onShareTargetSelectedListener;

    /**
     * Used until setShareHistoryFileName replaces it. It selects which ActivityChooserModel
     * receives the policy.
     */
    private String shareHistoryFileName = "share_history.xml";

    private ActivityChooserModel.OnChooseActivityListener onChooseActivityListener;

    public QbrickShareActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void setOnShareTargetSelectedListener(OnShareTargetSelectedListener listener) {
        super.setOnShareTargetSelectedListener(listener);
        onShareTargetSelectedListener = listener;
        setMyActivityChooserPolicyIfNeeded();
    }

    @Override
    public void setShareHistoryFileName(String shareHistoryFile) {
        super.setShareHistoryFileName(shareHistoryFile);
        shareHistoryFileName = shareHistoryFile;
        setMyActivityChooserPolicyIfNeeded();
    }

    /**
     * Reuses one policy instance and attaches it to the model for the current file name. If the
     * file name changes after the listener is set, the policy moves to the new file's model.
     */
    private void setMyActivityChooserPolicyIfNeeded() {
        if (onShareTargetSelectedListener != null) {
            if (onChooseActivityListener == null) {
                onChooseActivityListener = new MyShareActivityChooserModelPolicy();
            }

            ActivityChooserModel dataModel =
                    ActivityChooserModel.get(context, shareHistoryFileName);
            dataModel.setOnChooseActivityListener(onChooseActivityListener);
        }
    }

    private class MyShareActivityChooserModelPolicy
        implements ActivityChooserModel.OnChooseActivityListener {

        @Override
        public boolean onChooseActivity(ActivityChooserModel host, Intent intent) {
            // The listener field can be set to null after the policy was installed, so null is
            // checked on each choice. The returned boolean tells the model whether the choice was
            // handled.
            if (onShareTargetSelectedListener != null) {
                return onShareTargetSelectedListener.onShareTargetSelected(
                        QbrickShareActionProvider.this, intent);
            }
            return false;
        }
    }
}
