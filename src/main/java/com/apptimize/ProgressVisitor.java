package com.apptimize;

/**
 * Keeps the enrolment the walk is in: the last enrolment taken in the current experiment, while it
 * is one of the ids and its experiment holds for the range.
 */
public class ProgressVisitor extends DefaultFilter implements EnrollmentHolder {
    public ContextVisitor context;
    public RangeFilter range;
    public IdFilter ids;
    private Enrollment enrollment;

    public ProgressVisitor() {
    }

    @Override
    public Enrollment get() {
        return enrollment;
    }

    @Override
    public boolean accept(Experiment node) {
        enrollment = null;
        return true;
    }

    @Override
    public boolean accept(Enrollment node) {
        boolean live = ids.accept(node) && context.current != null && range.accept(context.current);
        enrollment = live ? node : null;
        return true;
    }
}
