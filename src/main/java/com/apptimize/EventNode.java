package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/** A trigger of a spec: the entry of the event that triggers it. */
public class EventNode implements Describable {
    // hidden like the spec's other keys
    private static final String KEY = "";
    private final ExperimentEntry event;

    EventNode(ExperimentEntry event) {
        this.event = event;
    }

    public static EventNode fromJson(JSONObject json, SdkContext context) {
        return new EventNode(ExperimentEntry.fromJson(json.getJSONObject(KEY)));
    }

    public JSONObject toJsonObject() {
        return new JSONObject().put(KEY, event.toJson());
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
