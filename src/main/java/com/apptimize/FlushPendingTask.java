package com.apptimize;

// From now on the tracker holds its events until the filters come (FiltersTask).
class FlushPendingTask implements Runnable {
    final EventTracker tracker;

    FlushPendingTask(EventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        EventTracker.setFlushing(tracker, true);
    }
}
