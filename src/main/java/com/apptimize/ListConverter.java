/*
 * Recursively turns org.json values into plain Java values: a JSONObject becomes a HashMap, a
 * JSONArray becomes an ArrayList, JSON null becomes null, and strings, numbers and booleans pass
 * through unchanged. convert and toList call each other, so nesting of any depth is handled.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Turns JSON values into plain Java values (maps, lists, null) and compares them. */
public class ListConverter {
    public static Object convert(Object jsonValue) {
        if (jsonValue == null || jsonValue == JSONObject.NULL) {
            return null;
        }
        if (jsonValue instanceof JSONArray) {
            return toList((JSONArray) jsonValue);
        }
        if (jsonValue instanceof JSONObject) {
            JSONObject object = (JSONObject) jsonValue;
            Map<String, Object> map = new HashMap<String, Object>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt gives JSONObject.NULL for a JSON null, and convert maps it to null, so such
                // a key stays in the map with a null value rather than being dropped.
                map.put(key, convert(object.opt(key)));
            }
            return map;
        }
        return jsonValue;
    }

    public static Object toList(JSONArray array) {
        List<Object> list = new ArrayList<Object>(array.length());
        for (int i = 0; i < array.length(); i++) {
            list.add(convert(array.opt(i)));
        }
        return list;
    }

    /** Equal values; numbers are equal when their values are, whatever their boxed types. */
    public static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Numbers are compared as doubles: Integer 3 and Double 3.0 are equal here, while
            // Integer.equals(Double) would be false.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null ? b == null : a.equals(b);
    }
}
