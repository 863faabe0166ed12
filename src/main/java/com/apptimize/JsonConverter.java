package com.apptimize;

/** Converts a view value of type T to its JSON form S and back. */
public interface JsonConverter<S, T> {
    S toJson(T value);

    T fromJson(S json);

    Class<T> getValueType();

    Class<S> getJsonType();
}
