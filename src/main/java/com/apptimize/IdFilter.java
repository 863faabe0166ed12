package com.apptimize;

import java.util.Set;

/** Takes only the enrolments whose id is one of the given ids. */
public class IdFilter extends DefaultFilter {
    private final Set<Long> ids;

    public IdFilter(Set<Long> ids) {
        this.ids = ids;
    }

    @Override
    public boolean accept(Enrollment node) {
        return ids != null && ids.contains(node.getId());
    }
}
