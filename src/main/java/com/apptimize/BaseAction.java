/*
 * Abstract activity listener whose name is set once, when the object is built, from
 * Tracer.callerName called with the new instance.
 */
package com.apptimize;

public abstract class BaseAction implements ActivityListener {
    String name = Tracer.callerName(this);

    public String getName() {
        return name;
    }

}
