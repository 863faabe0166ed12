/*
 * Makes threads through named factories that number them from 1 and mark them daemon, so they
 * never keep the process alive. One static cached pool runs the work from execute and from run
 * with the flag set. newExecutor builds separate pools of four threads each.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Creates the SDK's named threads and pools, and runs work on them. */
public class ThreadFactories {
    static final String TAG = ThreadFactories.class.getSimpleName();
    private static final ExecutorService background = Executors.newCachedThreadPool(named(TAG));

    static ThreadFactory named(final String tag) {
        // Each factory keeps its own counter, so two factories with the same tag both start at
        // tag1.
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // For example, named("Pool") yields threads Pool1, Pool2 and so on, in creation
                // order.
                Thread thread = new Thread(r, tag + count.incrementAndGet());
                thread.setDaemon(true);
                return thread;
            }
        };
    }

    /** Runs a hooked call and returns its result; with flag set it runs in the background and the callable is returned. */
    public static Object run(String name, Object callable, final HookedCall call, boolean flag) {
        // In the background case errors are only logged. The caller gets the callable argument
        // back, never the call's result.
        if (flag) {
            execute(name, new Runnable() {
                @Override
                public void run() {
                    try {
                        call.call();
                    } catch (Exception e) {
                        Logger.error(TAG, String.valueOf(e), e);
                    }
                }
            });
            return callable;
        }
        try {
            return call.call();
        } catch (RuntimeException e) {
            // Runtime exceptions pass unchanged, and checked ones are wrapped so run need not
            // declare them.
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void execute(String tag, Runnable task) {
        background.execute(task);
    }

    public static ThreadPoolExecutor newExecutor(String tag, Object unused, ExecutorHandler handler) {
        // Four core and four maximum threads with an unbounded queue, so extra work waits instead
        // of reaching the handler, which then only sees tasks refused after shutdown.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), named(tag), handler);
        // Lets even core threads end after 30 idle seconds, so an unused pool holds no threads.
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }
}
