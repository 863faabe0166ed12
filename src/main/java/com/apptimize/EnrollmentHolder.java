package com.apptimize;

/** Holds the enrolment a walk is in. */
public class EnrollmentHolder {
    private volatile Enrollment current;

    public Enrollment get() {
        return current;
    }

    public void set(Enrollment enrollment) {
        current = enrollment;
    }
}
