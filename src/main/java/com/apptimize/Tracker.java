/*
 * Abstract contract only: subclasses supply the connection, the messaging and the lifecycle
 * requests. Changes and verifications both travel as a name, a method, a checksum of the arguments
 * and the arguments themselves.
 */
package com.apptimize;

/** This process's end of the messages between the app's processes. */
abstract class Tracker {
    public Tracker() {
    }

    public abstract int getInstanceId();

    public abstract void connect();

    public abstract void sendChange(String name, String method, long argsChecksum, Object[] args);

    public abstract void sendVerification(String name, String method, long argsChecksum, Object[] args);

    /**
     * The listener is later told through onFlush, onBound or onUnbound whether this process may
     * flush.
     */
    public abstract void setListener(TrackerListener listener);

    public abstract void requestFlush();

    public abstract void requestStop();

    public abstract void requestShutdown();

    public abstract void flushPendingBundles();
}
