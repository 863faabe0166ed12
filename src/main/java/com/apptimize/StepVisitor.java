package com.apptimize;

/** The head step of a walk: takes the enrolment the walk is in, then hands on to the next step. */
public class StepVisitor extends DefaultFilter {
    public RangeFilter range;
    public IdFilter ids;
    public ProgressVisitor progress;
    private final NodeFilter next;

    public StepVisitor(NodeFilter next) {
        this.next = next;
    }

    @Override
    public boolean accept(Enrollment node) {
        if (progress.get() != node) {
            return false;
        }
        return next == null || next.accept(node);
    }
}
