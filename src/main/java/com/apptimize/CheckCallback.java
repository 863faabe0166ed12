/*
 * Several callbacks may share one latch and one flag. Each counts the latch down at most once, so
 * a handler answering twice cannot release waiters early, and success never sets a cleared flag
 * back.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/** One handler's answer to a check: counts the barrier down once; a failure stops the result. */
public class CheckCallback implements Completion {
    private final CountDownLatch barrier;
    private final AtomicBoolean clearToProceed;
    private final AtomicBoolean done = new AtomicBoolean(false);

    public CheckCallback(EventDispatcher owner, CountDownLatch barrier, AtomicBoolean clearToProceed) {
        this.barrier = barrier;
        this.clearToProceed = clearToProceed;
    }

    @Override
    public void onSuccess() {
        complete();
    }

    @Override
    public void onFailure() {
        // The flag is cleared before counting down, so a waiter released by the latch already sees
        // the failure.
        clearToProceed.set(false);
        complete();
    }

    @Override
    public void complete() {
        if (done.compareAndSet(false, true)) {
            barrier.countDown();
        }
    }
}
