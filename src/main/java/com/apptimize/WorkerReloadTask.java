/*
 * Calls reload on its WorkerThread from whatever thread executes this task.
 */
package com.apptimize;

class WorkerReloadTask extends SdkTask {
    final WorkerThread worker;

    WorkerReloadTask(WorkerThread worker) {
        this.worker = worker;
    }

    @Override
    public void run() {
        worker.reload();
    }
}
