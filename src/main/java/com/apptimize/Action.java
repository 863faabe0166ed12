/*
 * Holds one event object, fixed at construction, returned unchanged.
 */
package com.apptimize;

public class Action {
    private final Object event;

    public Action(Object event) {
        this.event = event;
    }

    public Object getEvent() {
        return event;
    }
}
