/*
 * A value object named by a string key. equals and hashCode use only the key, which makes
 * instances usable as map or set keys; both need the key to be non-null.
 */
package com.apptimize;

public class Metric {
    private final String key;

    public Metric(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Metric && key.equals(((Metric) other).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
