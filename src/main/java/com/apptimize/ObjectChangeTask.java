/*
 * Refreshes the tracker's record of one object. It fetches the object's bindings for the target,
 * then gets its element state for the shown view and target, then attaches the tracker's listeners
 * to that view with that state. Each step goes through a static accessor of ActivityViewTracker.
 */
package com.apptimize;

import android.view.View;

/** Tracks an object (a fragment, say) with the view it shows. */
class ObjectChangeTask implements Runnable {
    private final ActivityViewTracker tracker;
    private final Object object;
    private final View view;
    private final Integer target;

    ObjectChangeTask(ActivityViewTracker tracker, Object object, View view, Integer target) {
        this.tracker = tracker;
        this.object = object;
        this.view = view;
        this.target = target;
    }

    @Override
    public void run() {
        ActivityViewTracker.getObjectBindings(tracker, object, target);
        ElementState state = ActivityViewTracker.getObjectState(tracker, object, view, target);
        ActivityViewTracker.attachListeners(tracker, state, view);
    }
}
