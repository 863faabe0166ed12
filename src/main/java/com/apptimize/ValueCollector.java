package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Collects what the live enrolments of a walk give: their ids and variant ids, their personalizations, the
 * variants by name (with the enrolment each came from) and the entries of their action nodes.
 */
public class ValueCollector extends DefaultFilter {
    public ValueFilter filter;
    public ProgressVisitor progress;
    private final Map<Long, Personalization> variations;
    private final Map<Long, Personalization> valuesTargeted;
    private final Set<Long> liveTargeted;
    private final Map<String, Variant> values;
    private final Map<String, Long> mapping;
    private final List<ExperimentEntry> events;
    private final SdkContext config;

    public ValueCollector(Map<Long, Personalization> variations, Map<Long, Personalization> valuesTargeted,
                          Set<Long> liveTargeted, Map<String, Variant> values, Map<String, Long> mapping,
                          List<ExperimentEntry> events, SdkContext config) {
        this.variations = variations;
        this.valuesTargeted = valuesTargeted;
        this.liveTargeted = liveTargeted;
        this.values = values;
        this.mapping = mapping;
        this.events = events;
        this.config = config;
    }

    @Override
    public boolean accept(Enrollment node) {
        if (progress.getEnrollment() == node) {
            liveTargeted.add(node.getId());
            if (node instanceof BlockSpec) {
                // the enrolled ids hold each enrolled block's variant too: reconcile reads it from them
                liveTargeted.add(((BlockSpec) node).getVariantId());
            }
            Personalization personalization = variations.get(node.getId());
            if (personalization != null) {
                valuesTargeted.put(node.getId(), personalization);
            }
        }
        return true;
    }

    @Override
    public boolean accept(Constants node) {
        Enrollment enrollment = progress.getEnrollment();
        if (enrollment == null || !filter.accept(node)) {
            return true;
        }
        if (node instanceof Variant) {
            Variant variant = (Variant) node;
            if (values.containsKey(variant.getName())) {
                config.getEventLog().record(EventType.DUPLICATE_VARIABLE);
            }
            values.put(variant.getName(), variant);
            mapping.put(variant.getName(), enrollment.getId());
        } else if (node instanceof ActionNode) {
            events.add(((ActionNode) node).getEntry());
        }
        return true;
    }
}
