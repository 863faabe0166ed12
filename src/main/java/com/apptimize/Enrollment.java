package com.apptimize;

/** An enrolment: the id a user is enrolled under. */
public class Enrollment {
    private final Long id;

    public Enrollment(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
