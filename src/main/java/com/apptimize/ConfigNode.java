/*
 * Immutable cache record of a configuration. The spec and keys go to the parent payload, and the
 * record adds app key, source, tag, device and user identity, an id set and a validity bit. toJson
 * writes all of it as one JSON object.
 */
package com.apptimize;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** A configuration as a cache keeps it: the spec with where it came from and for whom. */
public class ConfigNode extends MetadataPayload {
    // hidden like the state's other keys
    private static final String[] KEYS = {"", "", "", "", "", "", "", "", "", ""};
    private final String appKey;
    private final String source;
    private final String tag;
    private final Object deviceId;
    private final Object deviceVersion;
    private final Set<Long> ids;
    private final Object userId;
    private final boolean valid;

    public ConfigNode(String appKey, String source, String tag, Object deviceId, Object deviceVersion,
                      ExperimentSpec value, Set<Long> ids, Set<Long> keys, Object userId, boolean valid) {
        super(value, keys);
        this.appKey = appKey;
        this.source = source;
        this.tag = tag;
        this.deviceId = deviceId;
        this.deviceVersion = deviceVersion;
        // Copied into an unmodifiable set, so later changes to the caller's set do not show
        // through; null becomes the empty set.
        this.ids = ids == null ? Collections.<Long>emptySet() : Collections.unmodifiableSet(new HashSet<>(ids));
        this.userId = userId;
        this.valid = valid;
    }

    public boolean isValid() {
        return valid;
    }

    public Set<Long> getIds() {
        return ids;
    }

    public String getSource() {
        return source;
    }

    public String getTag() {
        return tag;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], appKey);
        json.put(KEYS[1], source);
        json.put(KEYS[2], tag);
        json.put(KEYS[3], deviceId);
        json.put(KEYS[4], deviceVersion);
        // With org.json, putting a null value removes the key. A missing payload, or a null device
        // or user field, is therefore left out of the object rather than written as null.
        json.put(KEYS[5], getPayload() == null ? null : getPayload().toJson());
        json.put(KEYS[6], new JSONArray(ids));
        json.put(KEYS[7], new JSONArray(getKeys()));
        json.put(KEYS[8], userId);
        json.put(KEYS[9], valid);
        return json;
    }
}
