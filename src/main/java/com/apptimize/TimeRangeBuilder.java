package com.apptimize;

import org.json.JSONObject;

// Records the span of timestamps skipped when an event comes with an older time.
public class TimeRangeBuilder extends EventRecord<TimeRangeBuilder, Object> {
    private long startTime;
    private long rangeStart;
    private long rangeEnd;

    TimeRangeBuilder() {
        super(RecordKind.TIME_RANGE);
    }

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
        return super.toPayload().put("startTime", startTime).put("rangeStart", rangeStart).put("rangeEnd", rangeEnd);
    }
}
