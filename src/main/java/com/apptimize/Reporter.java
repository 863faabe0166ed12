package com.apptimize;

// Reports that the SDK was opted out while it handled a lifecycle callback.
class Reporter {
    static final String TAG = Reporter.class.getSimpleName();
    static int count;

    public static synchronized void report() {
        count++;
        Logger.warn(TAG, String.valueOf(count));
    }
}
