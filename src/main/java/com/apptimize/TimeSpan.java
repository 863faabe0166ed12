/*
 * Holds a fixed start, end and elapsed value and can be serialized or turned into a JSONObject.
 * The constructor stores elapsed exactly as passed; it is not derived from end minus start.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONObject;

public class TimeSpan implements Serializable {
    private final long start;
    private final long end;
    private final long elapsed;

    TimeSpan(long start, long end, long elapsed) {
        this.start = start;
        this.end = end;
        this.elapsed = elapsed;
    }

    JSONObject toJson() {
        JSONObject result = new JSONObject();

        result.put("", start);
        result.put("", end);
        result.put("", elapsed);
        return result;
    }

    long getStart() {
        return start;
    }

    long getEnd() {
        return end;
    }

    long getElapsed() {
        return elapsed;
    }
}
