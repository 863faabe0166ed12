package com.apptimize;

import android.view.View;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The properties of one view, looked up by name: the values its binding sets, taken from the set
 * actions that reach the view, and the view's own values, which come back when a binding goes.
 */
class ViewContext implements ValueSource {
    private static final Map<View, Map<PropertyKey<?, ?, ?>, Object>> originals =
            new WeakHashMap<View, Map<PropertyKey<?, ?, ?>, Object>>();

    private final ViewPropertyRegistry resolver;
    private final View view;
    private final Map<PropertyKey<?, ?, ?>, Object> values;

    ViewContext(ViewPropertyRegistry resolver, View view, Map<PropertyKey<?, ?, ?>, Object> values) {
        this.resolver = resolver;
        this.view = view;
        this.values = values;
    }

    /** The value the binding sets for the property, else the view's own value; null if the view has no such property. */
    @Override
    public Object getValue(String name) {
        PropertyKey key = resolver.findKey(view, name);
        if (key == null) {
            return null;
        }
        if (values.containsKey(key)) {
            return values.get(key);
        }
        return key.readValue(view);
    }

    /**
     * Takes the values of the set actions as the values the binding sets; a property that was set
     * before and is no longer gets the view's original value back.
     */
    void setValues(List<Action> actions) {
        Map<PropertyKey<?, ?, ?>, Object> saved = originals.get(view);
        if (saved == null) {
            saved = new HashMap<PropertyKey<?, ?, ?>, Object>();
            originals.put(view, saved);
        }
        Set<PropertyKey<?, ?, ?>> set = new HashSet<PropertyKey<?, ?, ?>>();
        for (Action action : actions) {
            if (!(action instanceof SetAction)) {
                continue;
            }
            PropertyKey<?, ?, ?> key = resolver.findKey(view, ((SetAction) action).getTarget());
            if (key == null) {
                continue;
            }
            if (!saved.containsKey(key)) {
                saved.put(key, key.readValue(view));
            }
            values.put(key, ((SetAction) action).getValue());
            set.add(key);
        }
        for (Iterator<PropertyKey<?, ?, ?>> keys = values.keySet().iterator(); keys.hasNext(); ) {
            PropertyKey<?, ?, ?> key = keys.next();
            if (set.contains(key)) {
                continue;
            }
            keys.remove();
            Object original = saved.remove(key);
            if (original != null) {
                key.writeValue(view, original);
            }
        }
    }
}
