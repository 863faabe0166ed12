package com.apptimize;

import android.os.StrictMode;

/** Thread policies for the short stretches of disk work that the SDK does on the caller's thread. */
class ThreadPolicies {
    static StrictMode.ThreadPolicy permissive() {
        return new StrictMode.ThreadPolicy.Builder().permitAll().build();
    }
}
