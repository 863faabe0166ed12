package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/**
 * Knows the container views whose children are items with an adapter position, and whether a
 * container class offers the methods that give a child's position.
 */
class ViewTypeHelper {
    // name of the container view class and of its child position methods (hidden in this build)
    private static final String CONTAINER_CLASS = "";
    private static final String[] POSITION_METHODS = { "", "" };
    private static volatile Class<?> containerClass;

    ViewTypeHelper(AppContext context) {
        try {
            containerClass = Class.forName(CONTAINER_CLASS);
        } catch (ClassNotFoundException e) {
            containerClass = null;
        }
    }

    public static boolean isContainer(View view) {
        Class<?> type = containerClass;
        return type != null && type.isInstance(view);
    }

    public static boolean isSupported(ViewGroup group) {
        for (String name : POSITION_METHODS) {
            try {
                group.getClass().getMethod(name, View.class);
                return true;
            } catch (NoSuchMethodException e) {
                // try the next name
            }
        }
        return false;
    }
}
