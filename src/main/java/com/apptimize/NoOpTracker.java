/*
 * Tracker that contacts no service: most calls do nothing, a change invalidates the experiment's
 * loader directly, and a flush request is answered at once through the listener.
 */
package com.apptimize;

class NoOpTracker extends Tracker {

    private Flags store;
    private TrackerListener listener = null;

    public NoOpTracker(Flags store) {
        this.store = store;
    }

    @Override
    public int getInstanceId() {
        return 0;
    }

    @Override
    public void connect() {

    }

    @Override
    public void sendChange(String expName, String method, long argsChecksum, Object[] args) {
        // The experiment name must be known to the store, as find's result is used without a null
        // check.
        store.find(expName).getLoader().invalidate();
    }

    @Override
    public void sendVerification(String expName, String method, long argsChecksum, Object[] args) {

    }


    @Override
    public void setListener(TrackerListener listener) {
        this.listener = listener;
    }

    @Override
    public void requestFlush() {
        if(listener != null) {
            listener.onFlush();
        }
    }

    @Override
    public void requestStop() {

    }

    @Override
    public void requestShutdown() {

    }

    @Override
    public void flushPendingBundles() {

    }
}
