/*
 * Releasing removes the held listener from the refresher's listeners collection, so the refresher
 * no longer keeps it.
 */
package com.apptimize;

class ResultReleaser implements Releasable {
    final Refresher refresher;
    final GuardedLifecycleListener result;

    ResultReleaser(Refresher refresher, GuardedLifecycleListener result) {
        this.refresher = refresher;
        this.result = result;
    }

    @Override
    public void release() {
        refresher.listeners.remove(result);
    }
}
