package com.apptimize;

import java.util.Map;

/**
 * Forwards tracked events to another analytics library.
 */
public interface AnalyticsForwarder {
    boolean isEnabled();

    String getName();

    void track(String event, Map<String, String> properties);

    void trackArray(String event, String[] propertyArray);
}
