package com.apptimize;

import org.json.JSONObject;

/** Takes a device or user fact by its name. */
public class NamedRule extends Rule {
    // hidden like TargetingCondition's keys
    private static final String KEY = "";
    private static final String MESSAGE = "";
    private final String source;

    public NamedRule(String source) {
        this.source = source;
    }

    @Override
    public void writeTo(JSONObject json) {
        json.put(KEY, source);
    }

    @Override
    public boolean isVersion(Range range) {
        return Range.KEYS[Range.VERSION].equals(source);
    }

    @Override
    public Object resolve(Range range) {
        return range.getParameters().get(source);
    }

    @Override
    public void onNullValue() {
        Logger.debug(TargetingCondition.TAG, MESSAGE + source);
    }
}
