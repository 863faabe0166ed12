/*
 * Static helpers that append one detail to a label and send it to the debug log under this class's
 * tag: an action's event, a list's size or a view's string form.
 */
package com.apptimize;

import android.view.View;

import java.util.List;

/** Debug logging of view events, actions and the state's entries. */
public class DebugEventLogger {
    static final String TAG = DebugEventLogger.class.getSimpleName();

    public static void logValue(String label, Action value) {
        Logger.debug(TAG, label + value.getEvent());
    }

    public static void logEventList(String label, List<ExperimentEntry> entries) {
        // Only the count is logged, not the entries.
        Logger.debug(TAG, label + entries.size());
    }

    public static void logEntry(String label) {
        Logger.debug(TAG, label);
    }

    public static void logEvent(String label, View view) {
        Logger.debug(TAG, label + view);
    }
}
