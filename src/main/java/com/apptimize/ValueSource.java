package com.apptimize;

/** Gives the current value of a key. */
public interface ValueSource {
    Object getValue(String key);
}
