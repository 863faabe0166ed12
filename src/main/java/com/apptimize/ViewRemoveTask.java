package com.apptimize;

/** Stops tracking a window view that went away. */
class ViewRemoveTask implements Runnable {
    private final ActivityViewTracker tracker;
    private final ViewBinding binding;

    ViewRemoveTask(ActivityViewTracker tracker, ViewBinding binding) {
        this.tracker = tracker;
        this.binding = binding;
    }

    @Override
    public void run() {
        tracker.viewCache.remove(binding);
    }
}
