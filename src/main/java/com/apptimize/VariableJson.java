package com.apptimize;

import org.json.JSONObject;

/** One declared variable as the dashboard gets it: name, type and default value (keys hidden). */
class VariableJson extends JSONObject {
    private static final String[] KEYS = {"", "", ""};

    VariableJson(SyncManager owner, ApptimizeVar var, String type, Object defaultValue) {
        put(KEYS[0], var.name);
        put(KEYS[1], type);
        put(KEYS[2], defaultValue == null ? JSONObject.NULL : defaultValue);
    }
}
