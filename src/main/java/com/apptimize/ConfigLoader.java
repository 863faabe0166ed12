package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Gathers the entries a walk meets, for the platform this SDK runs on. */
public class ConfigLoader {
    private final List<ExperimentEntry> entries = new ArrayList<>();
    private final Platform platform = new Platform();

    private ConfigLoader() {
    }

    public static ConfigLoader create() {
        return new ConfigLoader();
    }

    void add(ExperimentEntry entry) {
        entries.add(entry);
    }

    public Platform getPlatform() {
        return platform;
    }

    /** The entries gathered so far, in the order met. */
    public Object build() {
        return Collections.unmodifiableList(new ArrayList<>(entries));
    }
}
