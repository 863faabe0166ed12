package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

/** The device-level library that puts hooks into methods for {@link MethodHooks}. */
interface HookBackend {
    String getTag();

    boolean isLoaded();

    boolean start(Context context, boolean verbose);

    boolean checkRuntime();

    void release();

    void hook(Method method, int argCount, boolean contextual);

    void unhook(Method method);
}
