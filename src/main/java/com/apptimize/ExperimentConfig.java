package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The personalizations of a result: those targeted by enrolment id, and the others. */
public class ExperimentConfig {
    private final Map<Long, EnrollmentState> targeted;
    private final List<EnrollmentState> personalizations;
    private final long id;

    public ExperimentConfig(Map<Long, EnrollmentState> targeted, List<EnrollmentState> personalizations, long id) {
        this.targeted = Collections.unmodifiableMap(new HashMap<>(targeted));
        this.personalizations = Collections.unmodifiableList(new ArrayList<>(personalizations));
        this.id = id;
    }

    /** The config as it is now, for handing on to another thread; null stays null. */
    public static Object snapshot(ExperimentConfig config) {
        return config == null ? null : new ExperimentConfig(config.targeted, config.personalizations, config.id);
    }

    public List<EnrollmentState> getPersonalizations() {
        return personalizations;
    }

    public Map<Long, EnrollmentState> getTargeted() {
        return targeted;
    }
}
