/*
 * When run, counts down its latch so a thread awaiting it resumes.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class HandlerSyncTask implements Runnable {
    final CountDownLatch latch;

    HandlerSyncTask(EventTracker tracker, CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void run() {
        latch.countDown();
    }
}
