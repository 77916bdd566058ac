/*
 * Stand-in for appcompat-v7 22's android.support.v7.internal.widget.ActivityChooserModel, which
 * appcompat 28.0.0 no longer exposes (its copy is package-private): one model per share-history
 * file name, kept in a static registry, holding the listener told about a chosen activity.
 * It is not the model appcompat 28's ShareActionProvider consults.
 */
package android.support.v7.internal.widget;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public class ActivityChooserModel {

    public interface OnChooseActivityListener {
        boolean onChooseActivity(ActivityChooserModel host, Intent intent);
    }

    private static final Map<String, ActivityChooserModel> registry = new HashMap<>();

    private OnChooseActivityListener listener;

    private ActivityChooserModel() {
    }

    public static ActivityChooserModel get(Context context, String historyFileName) {
        synchronized (registry) {
            ActivityChooserModel model = registry.get(historyFileName);
            if (model == null) {
                model = new ActivityChooserModel();
                registry.put(historyFileName, model);
            }
            return model;
        }
    }

    public void setOnChooseActivityListener(OnChooseActivityListener listener) {
        synchronized (registry) {
            this.listener = listener;
        }
    }
}
