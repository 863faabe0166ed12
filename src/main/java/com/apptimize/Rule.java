package com.apptimize;

import org.json.JSONObject;

/** Where a targeting condition takes the value it compares. */
public abstract class Rule {
    public abstract void writeTo(JSONObject json);

    /** Whether the value is a version, compared part by part. */
    public abstract boolean isVersion(Range range);

    public abstract Object resolve(Range range);

    public abstract void onNullValue();
}
