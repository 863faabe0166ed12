/*
 * Wraps each submitted task so that its end, normal or by exception, hands the next queued task to
 * the delegate, keeping at most one running at a time.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/** Runs the tasks given to it one after another, in order, on the delegate. */
class SerialExecutor implements Executor {
    private final ExecutorService delegate;
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<Runnable>();
    private Runnable active;

    SerialExecutor(ExecutorService delegate) {
        this.delegate = delegate;
    }

    @Override
    public synchronized void execute(final Runnable task) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // Only starts the chain when idle. While a task runs, its finally picks up the next one,
        // and an empty poll sets active back to null.
        if (active == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            delegate.execute(active);
        }
    }
}
