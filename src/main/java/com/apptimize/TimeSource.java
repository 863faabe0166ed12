package com.apptimize;

import android.os.HandlerThread;
import android.os.Looper;

/** The one background thread with a looper on which the messages between processes are handled. */
class TimeSource {
    private static TimeSource instance;
    private final HandlerThread thread;

    private TimeSource() {
        thread = new HandlerThread(TimeSource.class.getSimpleName());
        thread.start();
    }

    static synchronized TimeSource getInstance() {
        if (instance == null || !instance.thread.isAlive()) {
            instance = new TimeSource();
        }
        return instance;
    }

    Looper getLooper() {
        return thread.getLooper();
    }
}
