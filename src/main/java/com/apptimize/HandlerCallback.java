/*
 * Intercepts a hooked call and forwards only its receiver to the registry's onHandlerCall; the
 * method and arguments are not passed on.
 */
package com.apptimize;

import java.lang.reflect.Method;

class HandlerCallback extends MethodInterceptor {
    final ActivityHookRegistry registry;

    HandlerCallback(ActivityHookRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void invoke(Method m, Object instance, Object[] args) {
        registry.onHandlerCall(instance);
    }
}
