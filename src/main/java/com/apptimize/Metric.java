package com.apptimize;

public class Metric {
    private final String key;

    public Metric(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
