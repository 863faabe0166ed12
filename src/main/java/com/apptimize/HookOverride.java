package com.apptimize;

import java.lang.reflect.Method;

/** Replaces the result of a hooked method; an override wins over the method's interceptors. */
interface HookOverride {
    Object apply(Method method, Object instance, Object callable);
}
