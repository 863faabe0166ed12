package com.apptimize;

import java.lang.reflect.Method;

class ReflectionUtils {
    /** Returns the public one-argument method of the owner, or null when the owner has none by that name. */
    public static Method getMethod(Class<?> owner, Class<?> paramType, String name) {
        try {
            return owner.getMethod(name, paramType);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }
}
