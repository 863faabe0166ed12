/*
 * Passes activity lifecycle callbacks on to an ActivityViewTracker. Resumed and destroyed events
 * go to the tracker's own methods, while started and stopped events go to each ActivityCallbacks
 * in the tracker's listeners. Created, paused and save-instance-state callbacks are ignored.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleListener implements ActivityLifecycleObserver {
    final ActivityViewTracker outer;

    private ActivityLifecycleListener(ActivityViewTracker activityViewTracker) {
        outer = activityViewTracker;
    }

    /**
     * The marker argument only selects this constructor; it is not stored, and the call delegates
     * to the private constructor.
     */
    ActivityLifecycleListener(ActivityViewTracker activityViewTracker, ConstructorMarker marker) {
        this(activityViewTracker);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        outer.onActivityResumed(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The tracker's removeActivity runs before any listener hears that the activity started.
        outer.removeActivity(activity);
        for (ActivityCallbacks callbacks : outer.listeners) {
            callbacks.onActivityStart(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityCallbacks callbacks : outer.listeners) {
            callbacks.onActivityStop(activity);
        }
    }

    @Override
    public void onActivityCreated(Activity activity) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        outer.onActivityDestroyed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }
}
