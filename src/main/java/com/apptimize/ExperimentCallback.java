package com.apptimize;

import java.util.Map;

public interface ExperimentCallback {

    /**
     * Called with an experiment's version, config, state and map of active personalization ids.
     */
    void onResult(int version, ExperimentConfig config, ExperimentState state, Map<Integer, Integer> activePersonalizationIdMap);
}
