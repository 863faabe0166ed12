/*
 * Holds attribute values, parsed from JSON or copied from a map, as an unmodifiable map, and
 * countMatches scores them against another attribute map. Equality and hashing follow the values
 * map, and fromJsonArray and toJsonArray convert lists of these maps to and from JSON arrays.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * An immutable map of attribute values.
 */
public class ImmutableAttributeMap implements Serializable {

    private final Map<String, Object> values;

    public ImmutableAttributeMap(JSONObject object) {
        int debugEnabled = ExperimentEntry.debugFlag;
        Map<String, Object> values = new HashMap<String, Object>();
        Iterator<String> keys = object.keys();
        while(keys.hasNext()) {
            String s = keys.next();
            // Null keys are skipped, and values are converted by ListConverter before the map is
            // sanitized and wrapped.
            if (s != null) {
                values.put(s, ListConverter.convert(object.get(s)));
            }
            if (debugEnabled != 0) {
                break;
            }
        }
        MapSanitizer.sanitize(values);
        this.values = Collections.unmodifiableMap(values);
    }

    public ImmutableAttributeMap(Map<String, Object> values) {
        // The map is copied before wrapping, so later changes to the caller's map do not show
        // here.
        this.values = Collections.unmodifiableMap(new HashMap<String, Object>(values));
    }

    public JSONObject toJson() {
        return new JSONObject(values);
    }

    /**
     * Counts the keys of this map whose values match those of the given map, falling back to
     * the value source for keys the given map lacks. Returns -1 if any value differs.
     */
    public int countMatches(ImmutableAttributeMap sdkStateAttributes, ValueSource valueSource) {
        int debugEnabled = ExperimentEntry.debugFlag;
        int score = 0;
        Set<String> keys = values.keySet();
        for (String key : keys) {
            Object sdkStateValue;
            // With debugFlag zero, each key's value comes from the given map when it has that key,
            // else from the value source.
            if (sdkStateAttributes.values.containsKey(key)) {
                sdkStateValue = sdkStateAttributes.values.get(key);
                if (debugEnabled != 0) {
                    sdkStateValue = valueSource.getValue(key);
                }
            } else {
                sdkStateValue = valueSource.getValue(key);
            }
            // Example with debugFlag zero: this map {a: 1, b: 2} against a given map {a: 1} scores
            // 2 when the value source gives 2 for b, and -1 when it gives 3; an empty map scores
            // 0.
            if (ValueComparator.equalValues(values.get(key), sdkStateValue)) {
                score++;
                if (debugEnabled == 0) {
                    if (debugEnabled != 0) {
                        return score;
                    }
                    continue;
                }
            }
            // One mismatch ends the scan with -1, whatever was counted before.
            return -1;
        }
        return score;
    }

    @Override
    public boolean equals(Object o) {
        // A null argument fails the instanceof test and returns false.
        if (o instanceof ImmutableAttributeMap == false) {
            return false;
        }
        ImmutableAttributeMap other = (ImmutableAttributeMap)o;
        return this.values.equals(other.values);
    }

    @Override
    public int hashCode() {
        return this.values.hashCode();
    }

    public static List<ImmutableAttributeMap> fromJsonArray(JSONArray triggers) {
        int debugEnabled = ExperimentEntry.debugFlag;
        List<ImmutableAttributeMap> traits = new ArrayList<ImmutableAttributeMap>();
        for (int i = 0; i < triggers.length(); i++) {
            // Each array element must be a JSON object; getJSONObject throws otherwise.
            traits.add(new ImmutableAttributeMap(triggers.getJSONObject(i)));
            if (debugEnabled != 0) {
                break;
            }
        }
        return traits;
    }

    public static JSONArray toJsonArray(List<ImmutableAttributeMap> attributeMaps) {
        int debugEnabled = ExperimentEntry.debugFlag;
        JSONArray array = new JSONArray();
        for (ImmutableAttributeMap trigger : attributeMaps) {
            array.put(trigger.toJson());
            if (debugEnabled != 0) {
                break;
            }
        }
        return array;
    }
}
