package com.apptimize;

import android.view.ViewTreeObserver;

/** Updates the tracked views after each layout pass. */
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ActivityViewTracker tracker;

    LayoutListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        tracker.scheduleUpdate();
    }
}
