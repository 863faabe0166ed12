package com.apptimize;

/** Takes a value of the settings that the spec's groups give in this context. */
public class ContextRule extends Rule {
    public ContextRule(String source, AppContext context) {
        super(TargetingCondition.strings[46], source);
    }

    @Override
    public Object resolve(Range range) {
        return range.getConfiguration().getTemplates().get(source);
    }
}
