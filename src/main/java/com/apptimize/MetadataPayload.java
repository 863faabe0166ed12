/*
 * Pairs a payload with the variant ids it was resolved for, and reads both from JSON. fromJson
 * uses optional lookups, so a missing id array gives an empty set and a missing payload object
 * gives a null payload. A null JSON gives null.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** A payload with the keys (variant ids) it was resolved for. */
public class MetadataPayload {
    // hidden like the state's other keys: keys, payload
    private static final String[] KEYS = {"", ""};
    private final Payload payload;
    private final Set<Long> keys;

    public MetadataPayload(Payload payload, Set<Long> keys) {
        this.payload = payload;
        // The ids are copied and then wrapped read-only, so later changes to the caller's set
        // never reach this object. A null set becomes the empty set.
        this.keys = keys == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<>(keys));
    }

    public static MetadataPayload fromJson(JSONObject json, AppContext context) {
        if (json == null) {
            return null;
        }
        Set<Long> keys = new HashSet<>();
        JSONArray array = json.optJSONArray(KEYS[0]);
        for (int i = 0; array != null && i < array.length(); i++) {
            // getLong throws JSONException for an element that cannot be read as a long, which
            // fails the whole read.
            keys.add(array.getLong(i));
        }
        JSONObject payload = json.optJSONObject(KEYS[1]);
        // The context is passed on only when it is an SdkContext; otherwise Payload.fromJson gets
        // null.
        return new MetadataPayload(payload == null ? null
                : Payload.fromJson(payload, context instanceof SdkContext ? (SdkContext) context : null), keys);
    }

    public Payload getPayload() {
        return payload;
    }

    public Set<Long> getKeys() {
        return keys;
    }
}
