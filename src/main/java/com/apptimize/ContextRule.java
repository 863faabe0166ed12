package com.apptimize;

/** Takes a value of the settings that the spec's groups give in this context. */
public class ContextRule extends Rule {
    private final AppContext context;

    public ContextRule(String source, AppContext context) {
        super(source);
        this.context = context;
    }

    @Override
    public Object resolve(Range range) {
        return range.getConfiguration().getTemplates().get(source);
    }
}
