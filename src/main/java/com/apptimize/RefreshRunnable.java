package com.apptimize;

/** Applies the tracker's view state to every tracked element; a remote refresh also flushes the queue. */
class RefreshRunnable implements Runnable {
    private final ActivityViewTracker tracker;
    private final boolean remote;

    RefreshRunnable(ActivityViewTracker tracker, boolean remote) {
        this.tracker = tracker;
        this.remote = remote;
    }

    @Override
    public void run() {
        for (ElementState state : tracker.getAllStates()) {
            state.applyState(tracker.viewState);
        }
        if (remote) {
            tracker.flushQueue();
        }
    }
}
