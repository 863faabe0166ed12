package com.apptimize;

public class EventSourceListener {
    public EventSourceListener(ViewTracker2 tracker, Object marker) {
    }
}
