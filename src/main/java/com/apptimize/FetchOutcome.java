package com.apptimize;

/** What resolving a request gave: the config and the state. */
public class FetchOutcome {
    public final ExperimentConfig experimentConfig;
    public final ExperimentState state;

    public FetchOutcome(EventDispatcher owner, ExperimentConfig config, ExperimentState state) {
        this.experimentConfig = config;
        this.state = state;
    }
}
