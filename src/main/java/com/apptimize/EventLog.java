/*
 * Logs binding events at verbose level and counts SDK issues per EventType, logging each issue at
 * debug level with its running count and any properties.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.Map;

/** Logs the events that view bindings raise, and counts the SDK's own issues by type. */
public class EventLog {
    static final String TAG = EventLog.class.getSimpleName();

    private final Map<EventType, Integer> counts = new EnumMap<EventType, Integer>(EventType.class);

    public EventLog(ActivityViewTracker owner) {
    }

    public void log(Object event) {
        Logger.verbose(TAG, String.valueOf(event));
    }

    public void record(EventType type) {
        record(type, null);
    }

    /**
     * Synchronized because the EnumMap is not thread-safe; the first record of a type stores 1.
     */
    public synchronized void record(EventType type, Map<String, Object> properties) {
        Integer count = counts.get(type);
        counts.put(type, count == null ? 1 : count + 1);
        Logger.debug(TAG, type + " " + counts.get(type) + (properties == null ? "" : " " + properties));
    }
}
