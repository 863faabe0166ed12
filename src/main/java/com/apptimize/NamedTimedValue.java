/*
 * A timestamped numeric value with a label attached, which it stores unchanged and returns from
 * getLabel.
 */
package com.apptimize;

public class NamedTimedValue extends TimedValue {

    private final String label;

    public NamedTimedValue(long timestamp, double value, String label) {
        super(timestamp, value);
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
