package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** Keeps the last result published by the dispatcher. */
public class ResultSink {
    private final AtomicReference<Object> last = new AtomicReference<>();

    public void publish(Object result) {
        last.set(result);
    }

    public Object get() {
        return last.get();
    }
}
