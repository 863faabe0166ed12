/*
 * When run, makes sure the tracker's thread exists, then loads its cached state.
 */
package com.apptimize;

class InitTask implements Runnable {
    final EventTracker tracker;

    InitTask(EventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        EventTracker.ensureThread(tracker);
        EventTracker.loadCachedState(tracker);
    }
}
