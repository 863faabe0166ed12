package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;

/** Lists the class names of all children of a view group, bound or not. */
class ChildrenSerializer {
    public static JSONArray serialize(ViewGroup group) {
        JSONArray children = new JSONArray();
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            children.put(child.getClass().getName());
        }
        return children;
    }
}
