/*
 * Holds one static boolean switch, false until something sets it.
 */
package com.apptimize;

class DebugFlags {
    public static boolean enabled;
}
