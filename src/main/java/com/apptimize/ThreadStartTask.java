/*
 * Runs on the worker's own thread: it records that thread and its id, releases the latch, then
 * enters the worker loop.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class ThreadStartTask extends SdkTask {
    final WorkerThread worker;
    final CountDownLatch threadConditionLatch;

    ThreadStartTask(WorkerThread worker, CountDownLatch threadConditionLatch) {
        this.worker = worker;
        this.threadConditionLatch = threadConditionLatch;
    }

    @Override
    public void run() {
        worker.thread = Thread.currentThread();
        worker.threadId = worker.thread.getId();
        // Counting down after both fields are set means a thread returning from await sees them
        // filled in.
        threadConditionLatch.countDown();

        worker.loop();
    }
}
