package com.apptimize;

/** The kind of value an operator works on. */
public enum ValueType {
    VALUE,
    LIST,
    SET,
    GROUP,
    ATTRIBUTE,
    INVALID
}
