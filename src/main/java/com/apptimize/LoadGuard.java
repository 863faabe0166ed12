package com.apptimize;

/** Checked before a hook library is loaded: loading is disk work that the thread checker watches. */
class LoadGuard {
    static void check(SdkContext sdkContext) {
        sdkContext.getThreadChecker().check();
    }
}
