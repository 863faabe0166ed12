/*
 * Reacts only to resumes, and only for activities the tracker tracks. For each such activity it
 * makes sure the activity's binding path exists and hooks layout and scroll listeners onto its
 * root view. All other lifecycle callbacks are left empty.
 */
package com.apptimize;

import android.app.Activity;

/** Tracks each resumed activity that tracking is enabled for. */
class ActivityChangeListener implements ActivityLifecycleObserver {
    private final ActivityViewTracker tracker;

    ActivityChangeListener(ActivityViewTracker tracker, ConstructorMarker marker) {
        this.tracker = tracker;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Untracked activities get no bindings and no listeners.
        if (!ActivityViewTracker.isTrackingEnabled(tracker, activity)) {
            return;
        }
        // The result is discarded; the call is made so the activity's bindings are built and
        // cached before the listeners attach.
        ActivityViewTracker.getActivityBindings(tracker, activity);
        ActivityViewTracker.attachListeners(tracker, tracker.getActivityState(activity), ViewUtils.getActivityRootView(activity));
    }

    @Override
    public void onActivityCreated(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
