package com.apptimize;

/** Takes the address built from the property template of its key with the range's facts. */
public class PropertyRule extends Rule {
    public PropertyRule(String source) {
        super(TargetingCondition.strings[45], source);
    }

    public String getKey() {
        return source;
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
}
