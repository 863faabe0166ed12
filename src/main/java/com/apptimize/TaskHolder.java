package com.apptimize;

/**
 * Holder pairing a BaseTask with a volatile running flag, false at first, whose updates are
 * visible across threads.
 */
class TaskHolder {
    public BaseTask task;

    TaskHolder(BaseTask task) {
        this.task = task;
    }

    public volatile boolean running = false;
}
