package com.apptimize;

import org.json.JSONObject;

/** Takes the address built from the property template of its key with the range's facts. */
public class PropertyRule extends Rule {
    // hidden like TargetingCondition's keys
    private static final String KEY = "";
    private static final String MESSAGE = "";
    private final String source;

    public PropertyRule(String source) {
        this.source = source;
    }

    public String getKey() {
        return source;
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
        Object template = range.getConfiguration().getTemplates().get(source);
        if (template == null) {
            return null;
        }
        try {
            return TargetingCondition.buildUrl(template.toString(), range.getParameters(), range.getIndex());
        } catch (Exception e) {
            Logger.debug(TargetingCondition.TAG, MESSAGE + source, e);
            return null;
        }
    }

    @Override
    public void onNullValue() {
        Logger.debug(TargetingCondition.TAG, MESSAGE + source);
    }
}
