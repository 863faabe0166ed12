package com.apptimize;

/** Updates every tracked element with the tracker's view state. */
class UpdateRunnable implements Runnable {
    private final ActivityViewTracker tracker;

    UpdateRunnable(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        for (ElementState state : tracker.getAllStates()) {
            state.applyState(tracker.viewState);
        }
    }
}
