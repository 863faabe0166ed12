package com.apptimize;

import java.util.HashSet;
import java.util.Set;

/** Collects the keys (experiment names) of the enrolments that pass its id and range filters. */
public class KeyCollector extends DefaultFilter {
    public IdFilter idFilter;
    public RangeFilter rangeFilter;
    public Set<String> keys = new HashSet<>();
    private Experiment current;

    public KeyCollector() {
    }

    @Override
    public boolean accept(Experiment node) {
        current = rangeFilter.accept(node) ? node : null;
        return true;
    }

    @Override
    public boolean accept(Enrollment node) {
        if (current != null && idFilter.accept(node) && node instanceof BlockSpec) {
            keys.add(((BlockSpec) node).getKey());
        }
        return true;
    }
}
