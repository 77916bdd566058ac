/*
 * Base fragment giving subclasses toast helpers and REST access through QbrickApplication, plus
 * progress-bar and screen-link hooks that by default do nothing or return false or null. Toasts
 * are skipped while the fragment has no activity.
 */
package com.ralrirex.app.qbrick;

import android.app.Activity;
import android.app.Fragment;
import android.widget.Toast;

import com.ralrirex.app.qbrick.model.SavedLink;

public class QbrickBaseFragment extends Fragment {
    protected QbrickApplication getApp() {
        // Dereferences getActivity without a check, so this must only be called while the fragment
        // is attached.
        return (QbrickApplication) getActivity().getApplication();
    }

    public void showShortToastMsg(String msg) {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        }
    }

    public void showLongToastMsg(String msg) {
        Activity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
        }
    }

    public QbrickRestApi getRestService() {
        return getApp().getRestService();
    }

    public boolean hasProgressBar() {
        return false;
    }

    public void showProgressBar() {
    }

    public void hideProgressBar() {
    }

    public SavedLink getScreenLink() {
        return null;
    }
}
