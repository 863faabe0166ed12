package com.apptimize;

/** A boolean setting. */
public class BooleanSetting {
    private volatile boolean value;

    public BooleanSetting(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }
}
