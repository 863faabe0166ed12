/*
 * Intercepts a hooked call and passes its receiver to the registry: first registerInstance, then
 * attachActivity with the first argument, which must be an Activity.
 */
package com.apptimize;

import android.app.Activity;

import java.lang.reflect.Method;

class ActivityStartCallback extends MethodInterceptor {
    final ActivityHookRegistry registry;

    ActivityStartCallback(ActivityHookRegistry registry) {
        this.registry = registry;
    }

    @Override
    public void invoke(Method m, Object instance, Object[] args) {
        registry.registerInstance(instance);
        registry.attachActivity(instance, (Activity) args[0]);
    }
}
