package com.apptimize;

/** Takes the set of experiment names in the state the key names. */
public class KeyedRule extends Rule {
    public KeyedRule(String source) {
        super(TargetingCondition.strings[48], source);
    }

    @Override
    public Object resolve(Range range) {
        return range.getExperiments().get(source);
    }
}
