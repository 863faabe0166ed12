/*
 * Calls poll on its Poller on the thread that runs this task.
 */
package com.apptimize;

class PollTask extends SdkTask {
    final Poller poller;

    PollTask(Poller poller) {
        this.poller = poller;
    }

    @Override
    public void run() {
        this.poller.poll();
    }
}
