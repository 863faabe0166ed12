/*
 * Converts colour values of a subclass-defined type to and from JSON objects, storing each channel
 * as a fraction of 255. Subclasses map their type to integer channels: toJson writes four channels
 * taken from toRgbArray, and fromJson reads three and passes them to createFromRgb.
 */
package com.apptimize;

import org.json.JSONObject;

public abstract class ColorJsonConverter<T> implements ColorConverter<JSONObject, T> {

    /**
     * Must return at least four entries, each in 0..255, because toJson reads indices 0 to 3.
     */
    protected abstract int[] toRgbArray(T value);

    protected abstract T createFromRgb(int r, int g, int b);

    @Override
    public JSONObject toJson(T value) {
        boolean debugEnabled = DebugFlags.enabled;
        final int[] rgb = toRgbArray(value);
        JSONObject json = new JSONObject();
        json.put("", ((double)rgb[0]) / 255.0);
        json.put("", ((double)rgb[1]) / 255.0);
        json.put("", ((double)rgb[2]) / 255.0);
        json.put("", ((double)rgb[3]) / 255.0);
        if (debugEnabled) {
            DebugCounter.count++;
        }
        return json;
    }

    @Override
    public T fromJson(JSONObject json) {
        // The added 0.01 guards against truncation: 128/255 times 255 can come back as 127.99999…,
        // which would cast to 127 without it.
        final int r = (int)(json.getDouble("") * 255.0 + .01);
        final int g = (int)(json.getDouble("") * 255.0 + .01);
        final int b = (int)(json.getDouble("") * 255.0 + .01);

        return createFromRgb(r, g, b);
    }

    @Override
    public Class<JSONObject> getType() {
        return JSONObject.class;
    }
}
