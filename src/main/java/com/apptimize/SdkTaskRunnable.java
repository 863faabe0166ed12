/*
 * Wraps an SdkTask as a Runnable that just calls the task's run.
 */
package com.apptimize;

class SdkTaskRunnable implements Runnable {
    final SdkTask task;

    SdkTaskRunnable(SdkTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
