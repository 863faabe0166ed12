package com.apptimize;

/** Takes a device or user fact by its name. */
public class NamedRule extends Rule {
    public NamedRule(String source) {
        super(TargetingCondition.strings[44], source);
    }

    @Override
    public boolean isVersion(Range range) {
        return Range.KEYS[Range.VERSION].equals(source);
    }

    @Override
    public Object resolve(Range range) {
        return range.getParameters().get(source);
    }
}
