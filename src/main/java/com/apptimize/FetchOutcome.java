package com.apptimize;

/** What resolving a request gave: the config and the state. */
public class FetchOutcome {
    final EventDispatcher owner;
    public final ExperimentConfig experimentConfig;
    public final ExperimentState state;

    public FetchOutcome(EventDispatcher owner, ExperimentConfig config, ExperimentState state) {
        this.owner = owner;
        this.experimentConfig = config;
        this.state = state;
    }
}
