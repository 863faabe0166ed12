/*
 * Holds one mutable static int, shared process-wide, that starts at zero.
 */
package com.apptimize;

public class RuntimeFlags {
    public static int counter;
}
