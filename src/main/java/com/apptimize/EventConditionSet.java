/*
 * Reads and writes a spec's event conditions under one key. Parsing goes through
 * EventRuleSet.parse, so a missing array gives an empty unmodifiable list. writeTo puts the
 * conditions back into the given object.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/** The event conditions of a spec. */
public class EventConditionSet {
    // hidden like the spec's other keys
    private static final String KEY = "";
    private final List<TargetingCondition> conditions;

    private EventConditionSet(List<TargetingCondition> conditions) {
        this.conditions = conditions;
    }

    public static EventConditionSet fromJson(JSONObject json, SdkContext context) {
        return new EventConditionSet(EventRuleSet.parse(json.optJSONArray(KEY), context));
    }

    public void writeTo(JSONObject json) {
        json.put(KEY, TargetingCondition.toJsonArray(conditions));
    }

    public List<TargetingCondition> getConditions() {
        return conditions;
    }
}
