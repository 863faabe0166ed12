/*
 * Fills the caller's collections in place. Each Variant that passes the constants filter goes into
 * the map under its name, and each ActionNode's entry is appended to the list. accept answers true
 * for every node, so it never stops a walk.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;

/** Collects the variants and entries that apply without an enrolment. */
public class SimpleValueVisitor extends DefaultFilter {
    public ConstantFilter constants;
    public RangeFilter range;
    private final Map<String, Variant> values;
    private final List<ExperimentEntry> events;
    private final SdkContext config;

    public SimpleValueVisitor(Map<String, Variant> values, Map<String, Long> mapping, List<ExperimentEntry> events,
                              SdkContext config) {
        this.values = values;
        this.events = events;
        this.config = config;
    }

    @Override
    public boolean accept(Constants node) {
        // constants must be assigned before the first accept. Rejected nodes are skipped but the
        // walk goes on.
        if (!constants.accept(node)) {
            return true;
        }
        if (node instanceof Variant) {
            Variant variant = (Variant) node;
            // A repeated name is logged as a duplicate, then the later variant replaces the
            // earlier one.
            if (values.containsKey(variant.getName())) {
                config.getEventLog().record(EventType.DUPLICATE_VARIABLE);
            }
            values.put(variant.getName(), variant);
        } else if (node instanceof ActionNode) {
            events.add(((ActionNode) node).getEntry());
        }
        return true;
    }
}
