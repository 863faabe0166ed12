package com.apptimize;

/** An event to log when something of the given type happens to a bound view. */
public class Binding {
    private final String type;
    private final Object event;

    public Binding(String type, Object event) {
        this.type = type;
        this.event = event;
    }

    public String getType() {
        return type;
    }

    public Object getEvent() {
        return event;
    }
}
