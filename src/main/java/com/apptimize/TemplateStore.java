package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the settings (templates) that the groups of the last spec give for the range. */
public class TemplateStore {
    private volatile Map<String, Object> templates = Collections.emptyMap();

    /** Merges the values of the groups whose conditions all hold; a later group wins. */
    public void update(List<GroupNode> groups, Range range) {
        Map<String, Object> merged = new HashMap<>();
        for (GroupNode group : groups) {
            boolean matches = true;
            for (TargetingCondition condition : group.getConditions()) {
                Boolean result = condition.evaluate(range);
                if (result == null || !result) {
                    matches = false;
                    break;
                }
            }
            if (matches) {
                merged.putAll(group.getValues());
            }
        }
        templates = Collections.unmodifiableMap(merged);
    }

    public Object get() {
        final Map<String, Object> snapshot = templates;
        return new Range.Configuration() {
            @Override
            public Map<String, ?> getTemplates() {
                return snapshot;
            }
        };
    }
}
