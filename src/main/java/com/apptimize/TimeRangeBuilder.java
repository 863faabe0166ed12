/*
 * Builds a TIME_RANGE record. Each setter stores one long and returns this for chaining. toPayload
 * adds the three longs to the base payload, and any field left unset goes out as 0.
 */
package com.apptimize;

import org.json.JSONObject;

// Records the span of timestamps skipped when an event comes with an older time.
public class TimeRangeBuilder extends EventRecord<TimeRangeBuilder, Object> {
    // hidden like the SDK's other keys
    private static final String START_TIME = "";
    private static final String RANGE_START = "";
    private static final String RANGE_END = "";
    private long startTime;
    private long rangeStart;
    private long rangeEnd;

    TimeRangeBuilder() {
        super(RecordKind.TIME_RANGE);
    }

    /**
     * Lets the base class's chained setters return this subclass type.
     */
    @Override
    protected TimeRangeBuilder self() {
        return this;
    }

    public TimeRangeBuilder setStartTime(long startTime) {
        this.startTime = startTime;
        return this;
    }

    public TimeRangeBuilder setRangeStart(long start) {
        rangeStart = start;
        return this;
    }

    public TimeRangeBuilder setRangeEnd(long end) {
        rangeEnd = end;
        return this;
    }

    @Override
    public JSONObject toPayload() {
        return super.toPayload().put(START_TIME, startTime).put(RANGE_START, rangeStart).put(RANGE_END, rangeEnd);
    }
}
