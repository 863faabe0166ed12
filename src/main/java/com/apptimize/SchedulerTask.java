/*
 * When run, starts a thread tagged with EventStoreHelper.logTag that runs a SchedulerCallback
 * wrapping this task.
 */
package com.apptimize;

class SchedulerTask extends SdkTask {
    final EventStoreHelper helper;

    SchedulerTask(EventStoreHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        ThreadLauncher.create(EventStoreHelper.logTag, new SchedulerCallback(this));
    }
}
