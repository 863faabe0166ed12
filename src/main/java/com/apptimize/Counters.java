package com.apptimize;

public abstract class Counters extends BaseTask {
    public static int count;
    public static int value;
    public static int encodeCount;
    public static int flowFlag;

    public Counters() {
    }

    public String getDescription() {
        return getClass().getName();
    }
}
