package com.apptimize;

import android.os.Build;

public class Platform {
    /** The Android API level the app runs on. */
    public static Object getVersion() {
        return Build.VERSION.SDK_INT;
    }
}
