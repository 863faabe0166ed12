package com.apptimize;

import java.util.concurrent.CountDownLatch;

// Writes an event batch to the store (every 2 s), or starts the upload a tracker's flush asks for.
class FlushTask implements Runnable {
    final SdkContext guard;
    final EventBatch batch;
    final EventTracker tracker;
    final CountDownLatch latch;

    FlushTask(SdkContext guard, EventBatch batch) {
        this.guard = guard;
        this.batch = batch;
        this.tracker = null;
        this.latch = null;
    }

    FlushTask(EventTracker tracker, CountDownLatch latch) {
        this.guard = null;
        this.batch = null;
        this.tracker = tracker;
        this.latch = latch;
    }

    @Override
    public void run() {
        if (batch != null) {
            batch.flush();
        } else if (EventTracker.getFlushLatch(tracker).get() == latch) {
            tracker.outer.uploader.schedule();
        }
    }
}
