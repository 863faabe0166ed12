/*
 * Another process-wide static int, starting at zero and freely writable.
 */
package com.apptimize;

public class StateFlag {
    public static int value;
}
