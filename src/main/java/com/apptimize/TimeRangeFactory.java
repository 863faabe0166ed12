/*
 * Makes a new, empty TimeRangeBuilder for a TIME_RANGE record.
 */
package com.apptimize;

class TimeRangeFactory {
    public static TimeRangeBuilder create() {
        return new TimeRangeBuilder();
    }
}
