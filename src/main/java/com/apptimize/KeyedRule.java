package com.apptimize;

import org.json.JSONObject;

/** Takes the set of experiment names in the state the key names. */
public class KeyedRule extends Rule {
    // hidden like TargetingCondition's keys
    private static final String KEY = "";
    private static final String MESSAGE = "";
    private final String source;

    public KeyedRule(String source) {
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
        return range.getExperiments().get(source);
    }

    @Override
    public void onNullValue() {
        Logger.debug(TargetingCondition.TAG, MESSAGE + source);
    }
}
