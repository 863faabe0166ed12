package com.apptimize;

import android.view.View;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The registry of the view properties the visual editor can read and set. */
public class ViewPropertyRegistry {
    private static final String TAG = ViewPropertyRegistry.class.getSimpleName();
    // JSON keys of a property description: its value and its name (hidden in this build)
    private static final String VALUE_KEY = "";
    private static final String NAME_KEY = "";

    private final List<PropertyKey> keys = new ArrayList<PropertyKey>();
    private ViewTracker tracker;

    public synchronized void add(PropertyKey key) {
        keys.add(key);
    }

    public synchronized void register(ViewTracker tracker) {
        this.tracker = tracker;
    }

    /** Describes each readable property of the view with its current value. */
    public synchronized JSONArray describeProperties(View view) {
        JSONArray descriptions = new JSONArray();
        for (PropertyKey key : keys) {
            if (!key.appliesTo(view) || !key.isReadable()) {
                continue;
            }
            JSONObject description = new JSONObject();
            try {
                Object value = key.readValue(view);
                description.put(VALUE_KEY, value == null ? JSONObject.NULL : value);
            } catch (RuntimeException e) {
                Logger.warn(TAG, key.getName(), e);
                continue;
            }
            description.put(NAME_KEY, key.getName());
            descriptions.put(description);
        }
        return descriptions;
    }

    /** The first property of the view with the given name, or null. */
    public synchronized PropertyKey findKey(View view, String name) {
        for (PropertyKey key : keys) {
            if (key.appliesTo(view) && key.getName().equals(name)) {
                return key;
            }
        }
        return null;
    }

    /** Called when the app called a setter method on a view: the view's binding sets its values again. */
    public synchronized void onSetterCalled(View view, Method method) {
        if (tracker == null) {
            return;
        }
        BindingNode node = tracker.getWrapper(view);
        for (PropertyKey key : keys) {
            if (key.appliesTo(view)) {
                key.onSetterCalled(node, method);
            }
        }
    }
}
