/*
 * Pairs a timestamp with a double value, both fixed once in the constructor.
 */
package com.apptimize;

public class TimedValue {
    private final long timestamp;
    private final double value;

    public TimedValue(long timestamp, double value) {
        this.timestamp = timestamp;
        this.value = value;
    }
}
