package com.apptimize;

import android.content.res.Resources;
import android.view.View;

import org.json.JSONArray;

/** Describes the type and id of a bound view: its classes up to View and its id's resource name. */
class DescriptorJson extends org.json.JSONObject {
    // keys of the class list, the id and the id's name (hidden in this build)
    private static final String[] KEYS = { "", "", "" };

    DescriptorJson(ViewBinder binder, View view) {
        JSONArray classes = new JSONArray();
        for (Class<?> type = view.getClass(); type != null && View.class.isAssignableFrom(type); type = type.getSuperclass()) {
            classes.put(type.getName());
        }
        put(KEYS[0], classes);
        int id = view.getId();
        put(KEYS[1], id);
        if (id != View.NO_ID) {
            try {
                put(KEYS[2], view.getResources().getResourceEntryName(id));
            } catch (Resources.NotFoundException e) {
                // an id made at run time has no name
            }
        }
    }
}
