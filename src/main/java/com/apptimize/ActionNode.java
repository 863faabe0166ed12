package com.apptimize;

import org.json.JSONObject;

/** A constant that carries an entry to apply. */
public class ActionNode extends VariantBase {
    // hidden like the spec's other keys (the same key VariantBase reads)
    private static final String ENTRY_KEY = "";
    private final ExperimentEntry entry;

    public ActionNode(ExperimentEntry entry) {
        this.entry = entry;
    }

    public ExperimentEntry getEntry() {
        return entry;
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject().put(ENTRY_KEY, entry.toJson());
    }
}
