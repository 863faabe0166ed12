/*
 * Runs SessionManager's steps in a fixed order on one thread, from restore to finish. When
 * SdkTask.flowFlag is nonzero, it then sets SessionManager.flowFlag to the opposite of its value
 * before the steps.
 */
package com.apptimize;

class SessionStepsTask extends SdkTask {
    final SessionManager manager;

    SessionStepsTask(SessionManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        boolean previous = SessionManager.flowFlag;
        manager.restore();
        manager.prepare();
        manager.refreshState();
        manager.checkStale();
        manager.sync();
        manager.flushQueue();
        manager.clearOld();
        manager.rotate();
        manager.pollEvents();
        manager.finish();
        if (SdkTask.flowFlag != 0) {
            SessionManager.flowFlag = !previous;
        }
    }
}
