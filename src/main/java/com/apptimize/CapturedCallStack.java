package com.apptimize;

import java.lang.reflect.Method;
import java.util.List;

/**
 * Something named whose methods are expected on the call stack when it is handled.
 */
public abstract class CapturedCallStack {
    public abstract List<Method> getMethods();

    public abstract String getName();
}
