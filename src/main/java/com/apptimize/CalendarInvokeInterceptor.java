package com.apptimize;

import java.lang.reflect.Method;

/** Hooked on a calendar method reached through reflection: being called verifies the hooks. */
class CalendarInvokeInterceptor extends MethodInterceptor {
    @Override
    public void invoke(Method m, Object target, Object[] args) {
        MethodHooks.hookVerified = true;
    }
}
