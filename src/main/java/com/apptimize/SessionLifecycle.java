package com.apptimize;

/** A component that follows the app's start, resume and pause (the live connection's role). */
interface SessionLifecycle {
    long getDelayMillis();

    void onStart();

    void onResume();

    void onPause();
}
