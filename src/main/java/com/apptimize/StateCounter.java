/*
 * A single shared static int, zero at start, open to any code.
 */
package com.apptimize;

public class StateCounter {
    public static int value;
}
