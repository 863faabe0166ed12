/*
 * Background handler thread named with TrackingManager.TAG. getTrackerLooper returns null until
 * the thread has been started.
 */
package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

class TrackerThread extends HandlerThread {

    TrackerThread(EventTracker tracker) {
        super(TrackingManager.TAG);
    }

    public Looper getTrackerLooper() {
        return getLooper();
    }
}
