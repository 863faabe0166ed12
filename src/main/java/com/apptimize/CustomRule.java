package com.apptimize;

/** Takes one of the user's custom attributes. */
public class CustomRule extends Rule {
    public CustomRule(String source) {
        super(TargetingCondition.strings[36], source);
    }

    @Override
    public Object resolve(Range range) {
        return range.getAttributeStore().getValue(source);
    }
}
