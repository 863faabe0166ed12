/*
 * Converter with an expected value class and a setter for the value.
 */
package com.apptimize;

public interface Converter<S, T> {
    Class<T> getExpectedClass();

    void setValue(T value);
}
