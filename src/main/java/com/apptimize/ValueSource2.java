package com.apptimize;

/** Flags whose values come from the given source. */
public class ValueSource2<T> extends Flags2<T> {
    final Object source;

    public ValueSource2(Object source) {
        this.source = source;
    }
}
