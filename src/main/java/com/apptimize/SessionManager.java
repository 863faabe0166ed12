package com.apptimize;

/** The steps of a session that {@link SessionStepsTask} runs in order. */
abstract class SessionManager {
    static boolean flowFlag;

    abstract void restore();

    abstract void prepare();

    abstract void refreshState();

    abstract void checkStale();

    abstract void sync();

    abstract void flushQueue();

    abstract void clearOld();

    abstract void rotate();

    abstract void pollEvents();

    abstract void finish();
}
