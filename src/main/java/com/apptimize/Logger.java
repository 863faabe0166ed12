/*
 * Every public method except stackTraceOf funnels into write, and the methods differ only in the
 * priority they pass. Many names are aliases. alert, critical, error, severe and logError log at
 * ERROR. log, notice, logNotice, info and logInfo log at INFO. debug and logDebug log at DEBUG,
 * warn and logWarning at WARN, and verbose and logVerbose at VERBOSE. fatal alone uses ASSERT.
 * Passing a null cause to a three-argument form logs the message alone.
 */
package com.apptimize;

import android.util.Log;

/** The SDK's log: each method writes through android.util.Log at its level, a cause's stack trace appended. */
public class Logger {
    private static void write(int level, String tag, String message, Throwable cause) {
        // Both branches give non-null text, so Log.println always receives a message. A null
        // message with no cause logs the four letters null. With a cause, the message, a newline
        // and the full stack trace are joined.
        String text = cause == null ? String.valueOf(message) : message + '\n' + Log.getStackTraceString(cause);
        Log.println(level, tag == null ? "" : tag, text);
    }

    public static void alert(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void critical(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void debug(String tag, String message) {
        write(Log.DEBUG, tag, message, null);
    }

    public static void error(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void fatal(String tag, String message) {
        // fatal is the only method here that logs at ASSERT, Android's highest log priority.
        write(Log.ASSERT, tag, message, null);
    }

    public static void info(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void log(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void logDebug(String tag, String message) {
        write(Log.DEBUG, tag, message, null);
    }

    public static void logError(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void logInfo(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void logNotice(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void logVerbose(String tag, String message) {
        write(Log.VERBOSE, tag, message, null);
    }

    public static void logWarning(String tag, String message) {
        write(Log.WARN, tag, message, null);
    }

    public static void notice(String tag, String message) {
        write(Log.INFO, tag, message, null);
    }

    public static void severe(String tag, String message) {
        write(Log.ERROR, tag, message, null);
    }

    public static void verbose(String tag, String message) {
        write(Log.VERBOSE, tag, message, null);
    }

    public static void warn(String tag, String message) {
        write(Log.WARN, tag, message, null);
    }

    /**
     * The three-argument overloads below mirror the two-argument ones, but they pass the cause so
     * that write appends its stack trace on a new line.
     */
    public static void critical(String tag, String message, Throwable cause) {
        write(Log.ERROR, tag, message, cause);
    }

    public static void debug(String tag, String message, Throwable cause) {
        write(Log.DEBUG, tag, message, cause);
    }

    public static void error(String tag, String message, Throwable cause) {
        write(Log.ERROR, tag, message, cause);
    }

    /**
     * errorWithCause, logException and reportException are further ERROR-level names for this same
     * call.
     */
    public static void errorWithCause(String tag, String message, Throwable cause) {
        write(Log.ERROR, tag, message, cause);
    }

    public static void info(String tag, String message, Throwable cause) {
        write(Log.INFO, tag, message, cause);
    }

    public static void logError(String tag, String message, Throwable cause) {
        write(Log.ERROR, tag, message, cause);
    }

    public static void logException(String tag, String message, Throwable cause) {
        write(Log.ERROR, tag, message, cause);
    }

    public static void logWarning(String tag, String message, Throwable cause) {
        write(Log.WARN, tag, message, cause);
    }

    public static void reportException(String tag, String message, Throwable cause) {
        write(Log.ERROR, tag, message, cause);
    }

    public static void severe(String tag, String message, Throwable cause) {
        write(Log.ERROR, tag, message, cause);
    }

    public static void severeWithCause(String tag, String message, Throwable cause) {
        write(Log.ERROR, tag, message, cause);
    }

    public static void verbose(String tag, String message, Throwable cause) {
        write(Log.VERBOSE, tag, message, cause);
    }

    public static void warn(String tag, String message, Throwable cause) {
        write(Log.WARN, tag, message, cause);
    }

    /**
     * warnWithCause behaves exactly like warn with a cause: WARN level, with the trace appended.
     */
    public static void warnWithCause(String tag, String message, Throwable cause) {
        write(Log.WARN, tag, message, cause);
    }

    /**
     * Formats a throwable's stack trace as text without writing anything to the log. It produces
     * the same text that write appends after a message.
     */
    public static String stackTraceOf(Throwable t) {
        return Log.getStackTraceString(t);
    }
}
