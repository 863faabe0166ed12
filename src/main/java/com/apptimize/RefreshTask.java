/*
 * Calls refresh on its Refresher on whichever thread executes this task.
 */
package com.apptimize;

class RefreshTask extends SdkTask {
    final Refresher refresher;

    RefreshTask(Refresher refresher) {
        this.refresher = refresher;
    }

    @Override
    public void run() {
        refresher.refresh();
    }
}
