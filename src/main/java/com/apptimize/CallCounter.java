package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/** Counts the hooked calls that are running now. */
class CallCounter {
    private final AtomicInteger active = new AtomicInteger();

    int count() {
        return active.get();
    }

    void enter() {
        active.incrementAndGet();
    }

    void exit() {
        active.decrementAndGet();
    }
}
