package com.apptimize;

import java.lang.reflect.Method;

/**
 * Base for reflective call hooks. The three-argument invoke throws UnsupportedOperationException
 * unless a subclass overrides it.
 */
public abstract class MethodInterceptor {

    public static boolean flag;
    public static int count;
    
    public void invoke(final Method m, final Object target, final Object[] args) {
        throw new UnsupportedOperationException();
    }

    /**
     * Discards result and delegates, so a subclass overriding only the three-argument form still
     * handles calls that carry a result.
     */
    public void invoke(final Method m, final Object target, final Object[] args,
                       final Object result) {
        invoke(m, target, args);
    }

}
