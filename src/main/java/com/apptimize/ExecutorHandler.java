package com.apptimize;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/** Logs the tasks that a shut down pool of {@link ThreadPools} turns away. */
class ExecutorHandler implements RejectedExecutionHandler {
    static final String TAG = ExecutorHandler.class.getSimpleName();

    @Override
    public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        Logger.warn(TAG, String.valueOf(task));
    }
}
