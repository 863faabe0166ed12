/*
 * Guards storage with a reentrant lock; the thread that calls acquire must call release, once for
 * each acquire.
 */
package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

class DefaultStorageLock implements StorageLock {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void acquire() {
        lock.lock();
    }

    @Override
    public void release() {
        lock.unlock();
    }
}
