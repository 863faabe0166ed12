package com.apptimize;

import java.util.HashMap;
import java.util.Map;

/** Builds the attribute maps that name a tracked activity, window or object in a path. */
class AttributeMapFactory {
    // keys of the kind, the class, the host class and the id (hidden in this build)
    private static final String[] KEYS = { "", "", "", "" };

    public static ImmutableAttributeMap create(String kind, Class<?> type, Class<?> hostType) {
        return createWithId(kind, type, hostType, null);
    }

    public static ImmutableAttributeMap createWithId(String kind, Class<?> type, Class<?> hostType, Integer id) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(KEYS[0], kind);
        values.put(KEYS[1], type.getName());
        if (hostType != null) {
            values.put(KEYS[2], hostType.getName());
        }
        if (id != null) {
            values.put(KEYS[3], id);
        }
        return new ImmutableAttributeMap(values);
    }
}
