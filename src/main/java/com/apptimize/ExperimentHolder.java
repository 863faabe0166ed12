package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/** Holds the experiment names by state (enrolled, winner selected) of the last result it heard. */
public class ExperimentHolder implements ExperimentCallback {
    // hidden like the state's other keys: enrolled, winner selected
    private static final String[] KEYS = {"", ""};
    private volatile Map<String, Set<String>> byState = Collections.emptyMap();

    @Override
    public void onResult(int version, ExperimentConfig config, ExperimentState state, Map<Integer, Integer> overrides) {
        if (state == null) {
            return;
        }
        Set<String> enrolled = new HashSet<>();
        for (BlockSpec block : state.findAssignments(state.getEnrolledIds())) {
            enrolled.add(block.getKey());
        }
        Map<String, Set<String>> map = new HashMap<>();
        map.put(KEYS[0], Collections.unmodifiableSet(enrolled));
        map.put(KEYS[1], Collections.unmodifiableSet(state.getActiveKeys()));
        byState = Collections.unmodifiableMap(map);
    }

    public Map<String, Set<String>> getExperimentsByState() {
        return byState;
    }
}
