/*
 * Holds one mutable static integer count, shared across the process.
 */
package com.apptimize;

class DebugCounter {
    public static int count;
}
