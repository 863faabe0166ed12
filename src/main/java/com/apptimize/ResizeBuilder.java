package com.apptimize;

import java.lang.reflect.Method;

/** Binds named methods of an owner and builds the logger whose entries go through them. */
public class ResizeBuilder {
    private final ConfigBuilder timer;

    public ResizeBuilder(Object owner) {
        this.timer = new ConfigBuilder(owner);
    }

    public ResizeBuilder withMethod(String name, Method method) {
        timer.withMethod(name, method);
        return this;
    }

    public ResizeBuilder bind(String name, Method method) {
        return withMethod(name, method);
    }

    public TrackingLogger build(AppContext.Metrics scheduler) {
        return new TrackingLogger(new Config(), timer.build(scheduler));
    }
}
