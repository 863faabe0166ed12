package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The event rules of a spec: conditions that all must hold before its conditions' events count. */
public class EventRuleSet {
    // hidden like the spec's other keys
    private static final String KEY = "";
    private final List<TargetingCondition> conditions;

    private EventRuleSet(List<TargetingCondition> conditions) {
        this.conditions = conditions;
    }

    public static EventRuleSet fromJson(JSONObject json, SdkContext context) {
        return new EventRuleSet(parse(json.optJSONArray(KEY), context));
    }

    /** Parses a JSON array of conditions; a missing array gives an empty list. */
    static List<TargetingCondition> parse(JSONArray array, AppContext context) {
        List<TargetingCondition> list = new ArrayList<>();
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                list.add(TargetingCondition.fromJson(array.getJSONObject(i), context));
            }
        }
        return Collections.unmodifiableList(list);
    }

    public void writeTo(JSONObject json) {
        json.put(KEY, TargetingCondition.toJsonArray(conditions));
    }

    public List<TargetingCondition> getConditions() {
        return conditions;
    }
}
