/*
 * Collects name-to-method bindings for one owner object, then hands the owner, the bindings and
 * the scheduler to a new PollTimer.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/** Binds named methods of an owner and builds the timer that calls them. */
public class ConfigBuilder {
    private final Object owner;
    private final Map<String, Method> methods = new HashMap<String, Method>();

    public ConfigBuilder(Object owner) {
        this.owner = owner;
    }

    public ConfigBuilder withMethod(String name, Method method) {
        // A repeated name replaces the method bound earlier; bind is only another name for this.
        methods.put(name, method);
        return this;
    }

    public ConfigBuilder bind(String name, Method method) {
        return withMethod(name, method);
    }

    public PollTimer build(AppContext.Metrics scheduler) {
        return new PollTimer(owner, methods, scheduler);
    }
}
