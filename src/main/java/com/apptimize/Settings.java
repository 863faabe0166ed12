/*
 * Five process-wide static flags, all false until some code sets them.
 */
package com.apptimize;

public class Settings {
    public static boolean hooksDisabled;
    public static boolean dumpLogEnabled;
    public static boolean diagnosticsEnabled;
    public static boolean traceEnabled;
    public static boolean tracingEnabled;
}
