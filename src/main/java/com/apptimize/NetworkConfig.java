package com.apptimize;

/** Whether the SDK may use the network; turned off when the SDK is disabled. */
public class NetworkConfig {
    volatile boolean disabled;

    public boolean isDisabled() {
        return disabled;
    }
}
