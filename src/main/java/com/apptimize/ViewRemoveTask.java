package com.apptimize;

/** Stops tracking a window view that went away. */
class ViewRemoveTask implements Runnable {
    private final ViewTracker2 tracker;
    private final ViewBinding binding;

    ViewRemoveTask(ViewTracker2 tracker, ViewBinding binding) {
        this.tracker = tracker;
        this.binding = binding;
    }

    @Override
    public void run() {
        tracker.viewCache.remove(binding);
    }
}
