/*
 * Holds four process-wide executors created at class load: a single-thread scheduler, a
 * single-thread executor running tasks in submission order, an on-demand cached pool, and a pool
 * from ThreadFactories.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPools {
    public static final String TAG = ThreadPools.class.getSimpleName();
    public static final ScheduledExecutorService scheduledExecutor = Executors.newSingleThreadScheduledExecutor();
    public static final ExecutorService singleExecutor = Executors.newSingleThreadExecutor();
    public static final ThreadPoolExecutor threadPool;
    public static final ExecutorService background = Executors.newCachedThreadPool();
    static {
        // Runs after TAG is assigned, because static initializers execute in source order.
        threadPool = ThreadFactories.newExecutor(ThreadPools.TAG, null, new ExecutorHandler());
    }
}
