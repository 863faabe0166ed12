package com.apptimize;

/** The state of an enrolment across results: its id and since when it holds. */
public class EnrollmentState {
    final Long id;
    final long since;

    private EnrollmentState(Long id, long since) {
        this.id = id;
        this.since = since;
    }

    /** The enrolment goes on: it keeps the time it began. */
    public static EnrollmentState derive(Enrollment enrollment, EnrollmentState previous) {
        return new EnrollmentState(enrollment.getId(), previous.since);
    }

    public static EnrollmentState create(Enrollment enrollment) {
        return new EnrollmentState(enrollment.getId(), System.currentTimeMillis());
    }
}
