package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The place of the native hook backend. Its device-level library is not part of this build, so it
 * never reports itself loaded and {@link MethodHooks} keeps its hooks on the Java side.
 */
class NativeBridgeHandler implements HookBackend {
    NativeBridgeHandler(Class<?> nativeBridgeClass, SdkContext sdkContext) {
    }

    boolean isAlternateBuild() {
        return false;
    }

    @Override
    public String getTag() {
        return null;
    }

    @Override
    public boolean isLoaded() {
        return false;
    }

    @Override
    public boolean start(Context context, boolean verbose) {
        return false;
    }

    @Override
    public boolean checkRuntime() {
        return false;
    }

    @Override
    public void release() {
    }

    @Override
    public void hook(Method method, int argCount, boolean contextual) {
        throw new UnsupportedOperationException(String.valueOf(method));
    }

    @Override
    public void unhook(Method method) {
        throw new UnsupportedOperationException(String.valueOf(method));
    }
}
