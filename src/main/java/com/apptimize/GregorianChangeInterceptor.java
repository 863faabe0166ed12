package com.apptimize;

import java.lang.reflect.Method;

/**
 * Hooked on the calendar's Gregorian change for one call and removed again; the call is counted by
 * {@link MethodHooks#invokeHooked}, the interceptor itself changes nothing.
 */
class GregorianChangeInterceptor extends MethodInterceptor {
    @Override
    public void invoke(Method m, Object target, Object[] args) {
    }
}
