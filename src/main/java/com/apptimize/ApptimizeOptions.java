/*
 * Option types: log levels, server regions, and a device name with no setter here, so it reads
 * null.
 */
package com.apptimize;

public class ApptimizeOptions {
    public enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    public enum ServerRegion {
        DEFAULT,
        EUCS
    }

    private String deviceName;

    public String getDeviceName() {
        return deviceName;
    }
}
