package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** A view of a block: a versioned source of events, with the rules and conditions they rest on. */
public class ViewNode implements Describable, EventSource {
    // hidden like the spec's other keys: version, rules, conditions
    private static final String[] KEYS = {"", "", ""};
    private final Long version;
    private final List<TargetingCondition> rules;
    private final List<TargetingCondition> conditions;

    ViewNode(Long version, List<TargetingCondition> rules, List<TargetingCondition> conditions) {
        this.version = version;
        this.rules = rules;
        this.conditions = conditions;
    }

    static ViewNode fromJson(JSONObject json, SdkContext context) {
        Long version = json.has(KEYS[0]) ? json.getLong(KEYS[0]) : null;
        return new ViewNode(version, EventRuleSet.parse(json.optJSONArray(KEYS[1]), context),
                EventRuleSet.parse(json.optJSONArray(KEYS[2]), context));
    }

    JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], version);
        json.put(KEYS[1], TargetingCondition.toJsonArray(rules));
        json.put(KEYS[2], TargetingCondition.toJsonArray(conditions));
        return json;
    }

    @Override
    public Long getVersion() {
        return version;
    }

    /** The rules with the values they resolve to in the range. */
    @Override
    public JSONArray getEvents(Range sequence) {
        return TargetingCondition.toJsonArrayFiltered(rules, sequence);
    }

    /** The conditions with the values they resolve to in the range. */
    @Override
    public JSONArray getEventsForSession(Range sequence) {
        return TargetingCondition.toJsonArrayFiltered(conditions, sequence);
    }

    @Override
    public List<TargetingCondition> getEventRules() {
        return rules;
    }

    @Override
    public List<TargetingCondition> getEventConditions() {
        return conditions;
    }

    @Override
    public boolean accept(SpecVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Describable> getAllItems() {
        return Collections.emptyList();
    }
}
