/*
 * Parses a settings group's targeting conditions and value map from JSON, writes them back, and
 * joins spec walks as a leaf that hands itself to the visitor.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** A settings group of a spec: values (templates) that apply where its conditions all hold. */
public class GroupNode implements Describable {
    // hidden like the spec's other keys: conditions, values
    private static final String[] KEYS = {"", ""};
    private final List<TargetingCondition> conditions;
    private final Map<String, Object> values;

    GroupNode(List<TargetingCondition> conditions, Map<String, Object> values) {
        this.conditions = conditions;
        this.values = values;
    }

    @SuppressWarnings("unchecked")
    public static GroupNode fromJson(JSONObject json, SdkContext context) {
        JSONObject values = json.optJSONObject(KEYS[1]);
        // A group without a values object gets an empty immutable map; otherwise ListConverter
        // turns the object into a plain map.
        return new GroupNode(EventRuleSet.parse(json.optJSONArray(KEYS[0]), context), values == null
                ? Collections.<String, Object>emptyMap() : (Map<String, Object>) ListConverter.convert(values));
    }

    public JSONObject toJsonObject() {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], TargetingCondition.toJsonArray(conditions));
        json.put(KEYS[1], new JSONObject(values));
        return json;
    }

    List<TargetingCondition> getConditions() {
        return conditions;
    }

    Map<String, Object> getValues() {
        return values;
    }

    @Override
    public boolean accept(SpecVisitor visitor) {
        // Double dispatch: the visitor's group-specific visit decides the result.
        return visitor.visit(this);
    }

    @Override
    public List<Describable> getAllItems() {
        // A group has no child items, so a walk ends at this node.
        return Collections.emptyList();
    }
}
