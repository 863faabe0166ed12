package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the SDK's activity listeners and registers the {@link ActivityLifecycleDispatcher} that calls
 * them with the application.
 */
class ActivityOwner implements ResultListener {
    public final List<ActivityLifecycleObserver> listeners = new CopyOnWriteArrayList<ActivityLifecycleObserver>();
    private final Application application;
    private ActivityLifecycleDispatcher dispatcher;

    ActivityOwner(Application application) {
        this.application = application;
    }

    @Override
    public void addListener(ActivityLifecycleObserver listener) {
        listeners.add(listener);
    }

    // nothing in the SDK sends updates or events to the owner
    @Override
    public void onUpdate(ObjectBinder update) {
    }

    @Override
    public void onEvent(ActivityLifecycleObserver event) {
    }

    /**
     * Registers the dispatcher; when the SDK is started from an activity that is already running, its
     * create and resume are replayed on the main thread.
     */
    synchronized void register(Context context) {
        if (dispatcher != null) {
            return;
        }
        dispatcher = new ActivityLifecycleDispatcher(this);
        application.registerActivityLifecycleCallbacks(dispatcher);
        if (context instanceof Activity) {
            new Handler(Looper.getMainLooper()).post(new ActivityLifecycleTask(this, dispatcher, (Activity) context));
        }
    }

    synchronized void unregister() {
        if (dispatcher != null) {
            application.unregisterActivityLifecycleCallbacks(dispatcher);
            dispatcher = null;
        }
    }
}
