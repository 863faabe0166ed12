package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

class TrackerThread extends HandlerThread {
    final EventTracker tracker;

    TrackerThread(EventTracker tracker) {
        super(TrackingManager.TAG);
        this.tracker = tracker;
    }

    public Looper getTrackerLooper() {
        return getLooper();
    }
}
