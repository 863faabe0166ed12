package com.apptimize;

/** Adds the entries of the action nodes met inside the current enrolment to the collector. */
public class ConditionDecorator extends DefaultFilter {
    public ProgressVisitor progress;
    private final ConfigLoader collector;

    public ConditionDecorator(ConfigLoader collector) {
        this.collector = collector;
    }

    @Override
    public boolean accept(Constants node) {
        if (progress.get() != null && node instanceof ActionNode) {
            collector.add(((ActionNode) node).getEntry());
        }
        return true;
    }
}
