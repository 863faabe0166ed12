package com.apptimize;

/** How {@link ConfigManager} treats the next fetch: forced, announced to its listener, persisted. */
public enum ConfigFlags {
    FORCE,
    NOTIFY,
    PERSIST
}
