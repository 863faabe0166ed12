package com.apptimize;

public enum RecordKind {
    METRIC,
    ATTRIBUTES_UPDATE,
    NAME,
    USER_CHANGE,
    SIZE,
    FILTER,
    TIME_RANGE,
    BATCH
}
