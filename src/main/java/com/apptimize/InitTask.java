package com.apptimize;

class InitTask implements Runnable {
    final EventTracker tracker;

    InitTask(EventTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        EventTracker._access$100(tracker);
        EventTracker._access$800(tracker);
    }
}
