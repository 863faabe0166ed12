package com.apptimize;

import org.json.JSONObject;

/** Where a targeting condition takes the value it compares: its source names the value. */
public abstract class Rule {
    // hidden like TargetingCondition's keys
    private static final String KEY = "";
    static final String MESSAGE = "";
    protected final String source;

    protected Rule(String source) {
        this.source = source;
    }

    public void writeTo(JSONObject json) {
        json.put(KEY, source);
    }

    /** Whether the value is a version, compared part by part. */
    public boolean isVersion(Range range) {
        return false;
    }

    public abstract Object resolve(Range range);

    public void onNullValue() {
        Logger.debug(TargetingCondition.TAG, MESSAGE + source);
    }
}
