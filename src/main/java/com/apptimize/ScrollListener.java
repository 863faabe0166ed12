package com.apptimize;

import android.view.ViewTreeObserver;

/** Flushes the tracker's queue when the views scroll into other places. */
class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    private final ActivityViewTracker tracker;

    ScrollListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.flushQueue();
    }
}
