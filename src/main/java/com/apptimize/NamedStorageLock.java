/*
 * Pairs a ReentrantLock for the threads of this process with an exclusive FileLock on a file in
 * the app's files directory for other processes. acquire and release must be called in pairs on
 * the same thread, because a ReentrantLock can be unlocked only by the thread that holds it.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.util.concurrent.locks.ReentrantLock;

// A lock on a file of the app, so that the other processes of the app see it too.
class NamedStorageLock implements StorageLock {
    private final File file;
    private final ReentrantLock local = new ReentrantLock();
    private RandomAccessFile access;
    private FileLock fileLock;

    NamedStorageLock(Context context, String name) {
        this.file = new File(context.getFilesDir(), name);
    }

    @Override
    public void acquire() throws IOException {
        // The thread lock comes first because a FileLock is held per process. A second thread of
        // the same process asking for an overlapping lock would get OverlappingFileLockException
        // instead of waiting.
        local.lock();
        try {
            access = new RandomAccessFile(file, "rw");
            fileLock = access.getChannel().lock();
        } catch (IOException e) {
            // A failed acquire closes the file and gives back the thread lock, so nothing stays
            // held when the exception is rethrown.
            if (access != null) {
                access.close();
                access = null;
            }
            local.unlock();
            throw e;
        }
    }

    @Override
    public void release() throws IOException {
        try {
            fileLock.release();
            access.close();
        } finally {
            fileLock = null;
            access = null;
            // The unlock sits in finally, so the thread lock is freed even if releasing the file
            // lock or closing the file throws.
            local.unlock();
        }
    }
}
