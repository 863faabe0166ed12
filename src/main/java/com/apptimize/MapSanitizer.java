package com.apptimize;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Makes attribute maps safe to keep: no JSON nulls, nested lists and maps copied and frozen. */
public class MapSanitizer {
    // hidden like the other attribute keys
    static final String INDEX_KEY = "";

    @SuppressWarnings("unchecked")
    public static void sanitize(Map<String, Object> values) {
        Iterator<Map.Entry<String, Object>> it = values.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            Object value = entry.getValue();
            if (value == null || value == JSONObject.NULL) {
                it.remove();
            } else if (value instanceof List) {
                entry.setValue(Collections.unmodifiableList(new ArrayList<Object>((List<Object>) value)));
            } else if (value instanceof Map) {
                Map<String, Object> copy = new HashMap<String, Object>((Map<String, Object>) value);
                sanitize(copy);
                entry.setValue(Collections.unmodifiableMap(copy));
            }
        }
    }

    /** The attributes of a view node: its class under the kind, and its index when it has one. */
    public static ImmutableAttributeMap buildAttributes(Class<?> viewClass, String kind, Integer index) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(kind, viewClass.getName());
        if (index != null) {
            values.put(INDEX_KEY, index);
        }
        return new ImmutableAttributeMap(values);
    }
}
