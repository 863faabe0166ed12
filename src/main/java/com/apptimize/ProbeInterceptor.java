package com.apptimize;

import java.lang.reflect.Method;

/** Hooked on the probe method of {@link FlagInit}: being called shows that interception works. */
class ProbeInterceptor extends MethodInterceptor {
    @Override
    public void invoke(Method m, Object target, Object[] args) {
        MethodHooks.valid = true;
    }
}
