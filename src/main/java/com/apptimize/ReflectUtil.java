package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ReflectUtil {
    /** The method declared by the class or one of its superclasses, made accessible. */
    public static Method findMethod(Class<?> owner, String name, Class<?>... params) throws NoSuchMethodException {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod(name, params);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
        throw new NoSuchMethodException(owner.getName() + '.' + name);
    }

    /** The field declared by the class or one of its superclasses, made accessible; null if there is none. */
    public static Field getField(Class<?> owner, String name) {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        return null;
    }
}
