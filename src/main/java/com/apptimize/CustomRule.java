package com.apptimize;

import org.json.JSONObject;

/** Takes one of the user's custom attributes. */
public class CustomRule extends Rule {
    // hidden like TargetingCondition's keys
    private static final String KEY = "";
    private static final String MESSAGE = "";
    private final String source;

    public CustomRule(String source) {
        this.source = source;
    }

    @Override
    public void writeTo(JSONObject json) {
        json.put(KEY, source);
    }

    @Override
    public boolean isVersion(Range range) {
        return false;
    }

    @Override
    public Object resolve(Range range) {
        return range.getAttributeStore().getValue(source);
    }

    @Override
    public void onNullValue() {
        Logger.debug(TargetingCondition.TAG, MESSAGE + source);
    }
}
