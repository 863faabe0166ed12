package com.apptimize;

import org.json.JSONObject;

/** Takes a value of the settings that the spec's groups give in this context. */
public class ContextRule extends Rule {
    // hidden like TargetingCondition's keys
    private static final String KEY = "";
    private static final String MESSAGE = "";
    private final String source;
    private final AppContext context;

    public ContextRule(String source, AppContext context) {
        this.source = source;
        this.context = context;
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
        return range.getConfiguration().getTemplates().get(source);
    }

    @Override
    public void onNullValue() {
        Logger.debug(TargetingCondition.TAG, MESSAGE + source);
    }
}
