package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** A constant node of a spec (a variable's value, an action's entry); it has no children. */
public abstract class VariantBase extends Constants implements Describable {
    // hidden like the spec's other keys: the entry of an action node
    private static final String ENTRY_KEY = "";

    /** An action node when the JSON holds an entry, else a variant. */
    static VariantBase fromJson(JSONObject json) {
        JSONObject entry = json.optJSONObject(ENTRY_KEY);
        if (entry != null) {
            return new ActionNode(ExperimentEntry.fromJson(entry));
        }
        return Variant.fromJson(json);
    }

    public abstract JSONObject toJson();

    @Override
    public boolean accept(SpecVisitor visitor) {
        return visitor.visit(this);
    }

    @Override
    public List<Describable> getAllItems() {
        return Collections.emptyList();
    }
}
