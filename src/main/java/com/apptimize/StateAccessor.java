package com.apptimize;

import java.util.Map;
import java.util.Set;

/**
 * Allows inspecting the state of the SDK.
 */
public class StateAccessor {

    final ExperimentHolder holder;

    public StateAccessor(ExperimentHolder holder) {
        this.holder = holder;
    }

    /** Returns a map of state name to experiment names. */
    public Map<String, Set<String>> getExperiments() {
        return holder.getExperimentsByState();
    }
}
