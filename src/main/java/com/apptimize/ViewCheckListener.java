package com.apptimize;

import android.view.View;

/** Updates the tracked views when the checker finds a new leaf view. */
class ViewCheckListener {
    private final ViewTracker2 tracker;

    ViewCheckListener(ViewTracker2 tracker, ConstructorMarker marker) {
        this.tracker = tracker;
    }

    void onViewFound(View view) {
        tracker.scheduleUpdate();
    }
}
