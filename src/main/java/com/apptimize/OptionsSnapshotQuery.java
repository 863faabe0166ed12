/*
 * Groups the variable values of the last experiment state by the id that getTimestamps gives each
 * variant's name, then publishes the map through the shared AtomicReference. It runs on whatever
 * thread runs it. With no config or no state it returns without setting the result, leaving any
 * earlier value in place.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Takes the variables of the last experiment state, grouped by the enrolment each came from. */
public class OptionsSnapshotQuery implements Runnable {
    private final AtomicReference<Map<Long, Map<String, Object>>> result;

    public OptionsSnapshotQuery(OptionsSnapshotLoader loader, AtomicReference<Map<Long, Map<String, Object>>> result) {
        this.result = result;
    }

    @Override
    public void run() {
        AppConfig config = Apptimize.config;
        ExperimentState state = config == null ? null : config.getExperimentState();
        if (state == null) {
            return;
        }
        Map<Long, Map<String, Object>> snapshot = new HashMap<>();
        for (Map.Entry<String, Variant> entry : state.getVariants().entrySet()) {
            // For example, variants a and b both mapped to 7 give {7: {a: value of a, b: value of
            // b}}. A name missing from the timestamps yields a null id, which HashMap accepts, so
            // such variants are grouped under the null key.
            Long id = state.getTimestamps().get(entry.getKey());
            Map<String, Object> values = snapshot.get(id);
            if (values == null) {
                values = new HashMap<>();
                snapshot.put(id, values);
            }
            values.put(entry.getKey(), entry.getValue().getValue());
        }
        result.set(snapshot);
    }
}
