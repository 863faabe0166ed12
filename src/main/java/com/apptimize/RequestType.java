package com.apptimize;

/** What a request to the event dispatcher asks for. */
public enum RequestType {
    IDLE,
    UPDATE_LOCAL,
    ACTIVATE_REMOTE,
    ACTIVATE_LOCAL,
    APPLY_CONFIG,
    APPLY_CACHED,
    NOTIFY
}
