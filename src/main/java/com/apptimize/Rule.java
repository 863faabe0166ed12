package com.apptimize;

import org.json.JSONObject;

/** Where a targeting condition takes the value it compares: its source names the value. */
public abstract class Rule {
    // hidden like TargetingCondition's messages
    static final String MESSAGE = "";
    private final String key;
    protected final String source;

    /** @param key the key that TargetingCondition reads this kind of source from */
    protected Rule(String key, String source) {
        this.key = key;
        this.source = source;
    }

    public void writeTo(JSONObject json) {
        json.put(key, source);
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
