package com.apptimize;

/** Marks the start of a live session with the dashboard in the SDK's trace. */
public class Analytics {
    static final String TAG = Analytics.class.getSimpleName();

    public static void begin() {
        Tracer.logTrace(TAG);
    }
}
