/*
 * Holds only static state: a logging level and a default flags object.
 */
package com.apptimize;

public class Flags2<T> {
    public static int loggingLevel;
    public static Object defaultFlags;
}
