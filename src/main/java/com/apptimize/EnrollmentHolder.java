package com.apptimize;

/** Holds the enrolment a walk is in. */
public interface EnrollmentHolder {
    Enrollment get();
}
