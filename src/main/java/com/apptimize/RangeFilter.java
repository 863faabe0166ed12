package com.apptimize;

/** Takes only the experiments whose targeting conditions all hold for the range. */
public class RangeFilter extends DefaultFilter {
    private final Range range;

    public RangeFilter(Range range) {
        this.range = range;
    }

    @Override
    public boolean accept(Experiment node) {
        for (TargetingCondition condition : node.getTargeting()) {
            Boolean result = condition.evaluate(range);
            if (result == null || !result) {
                return false;
            }
        }
        return true;
    }
}
