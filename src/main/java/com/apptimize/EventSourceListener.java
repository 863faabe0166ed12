/*
 * Built from an ActivityViewTracker and a marker; holds no state.
 */
package com.apptimize;

public class EventSourceListener {
    public EventSourceListener(ActivityViewTracker tracker, Object marker) {
    }
}
