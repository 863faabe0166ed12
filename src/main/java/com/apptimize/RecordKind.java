package com.apptimize;

public enum RecordKind {
    METRIC(""),
    ATTRIBUTES_UPDATE(""),
    NAME(""),
    USER_CHANGE(""),
    SIZE(""),
    TIME_RANGE(""),
    BATCH("");

    // the kind's name in an event's payload, hidden like the SDK's other names
    final String key;

    RecordKind(String key) {
        this.key = key;
    }
}
