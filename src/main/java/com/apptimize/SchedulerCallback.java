/*
 * A Runnable that, when run, asks the task's helper for its initialized database and discards the
 * result.
 */
package com.apptimize;

class SchedulerCallback implements Runnable {
    final SchedulerTask task;

    SchedulerCallback(SchedulerTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.helper.getInitializedDatabase();
    }
}
