package com.apptimize;

/** Keeps a walk out of the enrolments: only the constants that apply without one are taken. */
public class ConstantFilter extends DefaultFilter {
    public ConstantFilter() {
    }

    @Override
    public boolean accept(Enrollment node) {
        return false;
    }
}
