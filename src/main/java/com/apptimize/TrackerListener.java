package com.apptimize;

/** Told whether this process may flush: it is the active client of the registry or not. */
interface TrackerListener {
    void onFlush();

    void onBound();

    void onUnbound();
}
