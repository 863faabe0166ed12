/*
 * Three constants, whose ordinals follow the declared order starting with EMPTY_BODY.
 */
package com.apptimize;

public enum Priority {
    EMPTY_BODY,
    DIAGNOSTIC,
    HIGH
}
