package com.apptimize;

import java.util.Date;

/**
 * A Date made from a timestamp in microseconds.
 */
class TimestampDate extends Date {
    TimestampDate(Long timestampMicros, Object marker) {
        super(timestampMicros / 1000);
    }
}
