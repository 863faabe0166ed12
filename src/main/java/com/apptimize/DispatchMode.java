/*
 * The mode EventTracking.track takes with each event: immediate or queued.
 */
package com.apptimize;

public enum DispatchMode {
    IMMEDIATE,
    QUEUED
}
