package com.apptimize;

/** Why hooking was turned off on this device, as reported to the diagnostics. */
public class DisabledReason {
    final String message;

    public DisabledReason(String message) {
        this.message = message;
    }

    @Override
    public String toString() {
        return message;
    }
}
