package com.apptimize;

/** The role of a configuration cache: started, stopped, reset, and when it last changed. */
public interface ConfigStore {
    long getLastUpdateTime();

    void reset();

    void start();

    void stop();
}
