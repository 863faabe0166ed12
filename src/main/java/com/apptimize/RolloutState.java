package com.apptimize;

/** The states of the staged rollout, with the value that is stored and the fraction of devices in it. */
public enum RolloutState {
    UNSET(0, 0.0),
    BASELINE(1, 0.0),
    ENABLED(2, 1.0),
    EXCLUDED(3, 0.0),
    SELECTED(4, 0.1),
    ALTERNATE(5, 0.05);

    private final int value;
    private final double fraction;

    RolloutState(int value, double fraction) {
        this.value = value;
        this.fraction = fraction;
    }

    public int getValue() {
        return value;
    }

    public double getFraction() {
        return fraction;
    }
}
