package com.apptimize;

/** A personalization targeted at an enrolment. */
public class Personalization {
    private final Long id;

    public Personalization(Long id) {
        this.id = id;
    }

    public Long getId() {
        return id;
    }
}
