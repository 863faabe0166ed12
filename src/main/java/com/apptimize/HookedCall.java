package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** One call of a hooked method, dispatched to its override or interceptors when run. */
class HookedCall implements Callable<Object> {
    final Method method;
    final Object instance;
    final Object[] args;
    final Object callable;

    HookedCall(Method method, Object instance, Object[] args, Object callable) {
        this.method = method;
        this.instance = instance;
        this.args = args;
        this.callable = callable;
    }

    @Override
    public Object call() {
        return MethodHooks.dispatchHooked(instance, method, callable, args);
    }
}
