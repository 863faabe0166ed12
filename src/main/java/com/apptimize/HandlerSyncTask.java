package com.apptimize;

import java.util.concurrent.CountDownLatch;

class HandlerSyncTask implements Runnable {
    final EventTracker tracker;
    final CountDownLatch latch;

    HandlerSyncTask(EventTracker tracker, CountDownLatch latch) {
        this.tracker = tracker;
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
