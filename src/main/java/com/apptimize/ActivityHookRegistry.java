package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Follows the objects that an activity start hooks, with the activity each belongs to, and tells the
 * callback when an activity is attached and when a followed object's delegate or handler is called.
 */
class ActivityHookRegistry {
    private final ActivityCallback callback;
    private final Map<Object, Activity> instances = Collections.synchronizedMap(new WeakHashMap<Object, Activity>());

    ActivityHookRegistry(ActivityCallback callback) {
        this.callback = callback;
    }

    void registerInstance(Object instance) {
        instances.put(instance, null);
    }

    void attachActivity(Object instance, Activity activity) {
        instances.put(instance, activity);
        callback.onActivityAttached(activity);
    }

    void onDelegateCall(Object instance) {
        onCall(instance);
    }

    void onHandlerCall(Object instance) {
        onCall(instance);
    }

    private void onCall(Object instance) {
        if (instances.get(instance) != null) {
            callback.onReady();
        }
    }
}
