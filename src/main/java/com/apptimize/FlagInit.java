/*
 * Holds hook switches: loading the class clears both MethodHooks flags, and enable runs checkHooks
 * before setting hookUsable to true.
 */
package com.apptimize;

class FlagInit {
    private FlagInit() {
    }

    private static void activate(String uniqueText) {
        MethodHooks.checkHooks();
        MethodHooks.hookUsable = true;
    }

    static void enable(String uniqueText) {
        activate(uniqueText);
    }

    static {
        MethodHooks.valid = false;
        MethodHooks.hookUsable = false;
    }
}
