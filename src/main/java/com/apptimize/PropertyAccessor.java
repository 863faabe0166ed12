package com.apptimize;

import java.lang.reflect.Method;

/**
 * Reads and sets one property of a view.
 *
 * @param <T> the value type
 * @param <U> the view type
 */
public interface PropertyAccessor<T, U> {
    Class<U> getTargetClass();

    Method getSetterMethod() throws NoSuchMethodException;

    void applyStyle(U view, T value);

    T getStyle(U view);
}
