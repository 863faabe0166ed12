/*
 * Runnable that gives one request's result, experiment state and overrides to each listener the
 * dispatcher has when it runs.
 */
package com.apptimize;

import java.util.Map;

/** Hands one result to every listener of the dispatcher. */
public class ResultDispatch implements Runnable {
    private final EventDispatcher owner;
    private final int requestId;
    private final ExperimentConfig result;
    private final ExperimentState state;
    private final Map<Integer, Integer> overrides;

    public ResultDispatch(EventDispatcher owner, int requestId, ExperimentConfig result, ExperimentState state,
                          Map<Integer, Integer> overrides) {
        this.owner = owner;
        this.requestId = requestId;
        this.result = result;
        this.state = state;
        this.overrides = overrides;
    }

    @Override
    public void run() {
        // Every listener gets the same objects on the thread that runs this task. An unchecked
        // exception from one listener stops the loop, so the listeners after it get nothing.
        for (ExperimentCallback listener : owner.listeners) {
            listener.onResult(requestId, result, state, overrides);
        }
    }
}
