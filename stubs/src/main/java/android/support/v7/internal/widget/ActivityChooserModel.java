/*
 * Stand-in for appcompat-v7 22's android.support.v7.internal.widget.ActivityChooserModel, which
 * appcompat 28.0.0 no longer exposes (its copy is package-private): a handle on appcompat 28's
 * android.support.v7.widget.ActivityChooserModel for the same share-history file name, reached by
 * reflection. The listener set here is the one that model, and so appcompat 28's
 * ShareActionProvider, calls when an activity is chosen; its return value counts.
 */
package android.support.v7.internal.widget;

import android.content.Context;
import android.content.Intent;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class ActivityChooserModel {

    public interface OnChooseActivityListener {
        boolean onChooseActivity(ActivityChooserModel host, Intent intent);
    }

    private static final String MODEL = "android.support.v7.widget.ActivityChooserModel";

    private final Object model;

    private ActivityChooserModel(Object model) {
        this.model = model;
    }

    public static ActivityChooserModel get(Context context, String historyFileName) {
        try {
            Method get = Class.forName(MODEL).getMethod("get", Context.class, String.class);
            get.setAccessible(true);
            return new ActivityChooserModel(get.invoke(null, context, historyFileName));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public void setOnChooseActivityListener(final OnChooseActivityListener listener) {
        try {
            Class<?> type = Class.forName(MODEL + "$OnChooseActivityListener");
            Object policy = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
                            return method.getName().equals("onChooseActivity")
                                    ? listener.onChooseActivity(ActivityChooserModel.this, (Intent) args[1])
                                    : method.invoke(listener, args);
                        }
                    });
            Method set = model.getClass().getMethod("setOnChooseActivityListener", type);
            set.setAccessible(true);
            set.invoke(model, policy);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
