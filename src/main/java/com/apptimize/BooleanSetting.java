package com.apptimize;

/** A boolean setting. */
public interface BooleanSetting {
    boolean get();
}
