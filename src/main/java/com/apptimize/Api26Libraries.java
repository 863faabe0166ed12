package com.apptimize;

/**
 * Holder of the encoded hook libraries for API level 26. The native libraries are not part of this
 * build, so every holder is empty and {@link MethodHooks} skips it.
 */
class Api26Libraries {
    static String primaryPreferred() {
        return "";
    }

    static String primaryFallback() {
        return "";
    }

    static String secondaryPreferred() {
        return "";
    }

    static String secondaryFallback() {
        return "";
    }
}
