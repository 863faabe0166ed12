package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * A condition of a spec: its event counts when any of its any-of conditions holds, or when all of
 * its all-of conditions (and the spec's event rules) hold.
 */
public class ConditionSpec implements Describable {
    // hidden like the spec's other keys: any-of, all-of, event
    private static final String[] KEYS = {"", "", ""};
    private final List<TargetingCondition> anyConditions;
    private final List<TargetingCondition> allConditions;
    private final ExperimentEntry event;

    ConditionSpec(List<TargetingCondition> anyConditions, List<TargetingCondition> allConditions, ExperimentEntry event) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.event = event;
    }

    public static ConditionSpec fromJson(JSONObject json, SdkContext context) {
        return new ConditionSpec(EventRuleSet.parse(json.optJSONArray(KEYS[0]), context),
                EventRuleSet.parse(json.optJSONArray(KEYS[1]), context),
                ExperimentEntry.fromJson(json.getJSONObject(KEYS[2])));
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], TargetingCondition.toJsonArray(anyConditions));
        json.put(KEYS[1], TargetingCondition.toJsonArray(allConditions));
        json.put(KEYS[2], event.toJson());
        return json;
    }

    public List<TargetingCondition> getAnyConditions() {
        return anyConditions;
    }

    public List<TargetingCondition> getAllConditions() {
        return allConditions;
    }

    public ExperimentEntry getEvent() {
        return event;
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
