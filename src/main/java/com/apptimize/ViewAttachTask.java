/*
 * Run when a window view appears. It finds the Activity behind the view's context, checks that the
 * tracker follows that activity, then fetches the bindings, builds the view's element state and
 * attaches listeners, in that order.
 */
package com.apptimize;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

/** Tracks a window view (of a dialog or popup) of an activity that is tracked. */
class ViewAttachTask implements Runnable {
    private final ActivityViewTracker tracker;
    private final ViewBinding binding;
    private final View view;

    ViewAttachTask(ActivityViewTracker tracker, ViewBinding binding, View view) {
        this.tracker = tracker;
        this.binding = binding;
        this.view = view;
    }

    @Override
    public void run() {
        Activity host = activityOf(view.getContext());
        // A view whose context does not lead to an Activity, or whose activity is not tracked, is
        // ignored.
        if (host == null || !ActivityViewTracker.isTrackingEnabled(tracker, host)) {
            return;
        }
        ActivityViewTracker.getViewBindings(tracker, host, binding);
        ElementState state = ActivityViewTracker.getViewState(tracker, host, binding, view);
        ActivityViewTracker.attachListeners(tracker, state, view);
    }

    /**
     * Walks down the ContextWrapper chain until it reaches an Activity. For example, a
     * ContextThemeWrapper around an Activity yields that Activity after one getBaseContext. A
     * context that is not a wrapper, or a null base, ends the loop and gives null.
     */
    private static Activity activityOf(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
