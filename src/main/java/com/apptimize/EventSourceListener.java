package com.apptimize;

public class EventSourceListener {
    private final ViewTracker2 tracker;

    public EventSourceListener(ViewTracker2 tracker, Object marker) {
        this.tracker = tracker;
    }
}
