package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** An entry of an experiment (an event to track, a value to set on a target), kept as JSON. */
public class ExperimentEntry {
    public static int debugFlag;
    public static int counter;
    // hidden like the spec's other keys: target, value, value type
    private static final String[] KEYS = {"", "", ""};

    private final JSONObject data;

    public ExperimentEntry(JSONObject data) {
        this.data = data;
    }

    public static ExperimentEntry fromJson(JSONObject json) {
        return new ExperimentEntry(new JSONObject(json.toString()));
    }

    public static List parseList(JSONArray json) {
        List<ExperimentEntry> entries = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            entries.add(fromJson(json.getJSONObject(i)));
        }
        return entries;
    }

    /** Each entry as the action that sets its value on its target. */
    public static List<Action> toActions(List<ExperimentEntry> entries) {
        List<Action> actions = new ArrayList<>();
        for (ExperimentEntry entry : entries) {
            actions.add(new SetAction(entry, entry.data.optString(KEYS[0], null), entry.data.opt(KEYS[1]),
                    entry.data.opt(KEYS[2])));
        }
        return actions;
    }

    public JSONObject toJson() {
        return new JSONObject(data.toString());
    }
}
