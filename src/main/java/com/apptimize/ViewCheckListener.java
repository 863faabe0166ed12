package com.apptimize;

import android.view.View;

/** Updates the tracked views when the checker finds a new leaf view. */
class ViewCheckListener {
    private final ActivityViewTracker tracker;

    ViewCheckListener(ActivityViewTracker tracker, ConstructorMarker marker) {
        this.tracker = tracker;
    }

    void onViewFound(View view) {
        tracker.scheduleUpdate();
    }
}
