package com.apptimize;

/** Converts a number value of type T to its JSON number form S and back. */
public interface NumberConverter<S, T> {
    S toNumber(T value);

    T toFloat(S value);

    Class<S> getNumberType();

    Class<T> getFloatType();
}
