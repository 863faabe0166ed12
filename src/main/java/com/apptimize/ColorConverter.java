package com.apptimize;

/** Converts a colour value of type T to its JSON form S and back. */
public interface ColorConverter<S, T> {
    S toJson(T value);

    T fromJson(S json);

    Class<S> getType();

    Class<T> getValueClass();
}
