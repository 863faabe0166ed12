/*
 * Holds a Double value together with the position and time passed to TimedValue.
 */
package com.apptimize;

public class DoubleValue extends TimedValue {
    private final Double value;
    public DoubleValue(long position, double time, Double value) {
        super(position, time);
        this.value = value;
    }

    public Double getValue() {
        return this.value;
    }
}
