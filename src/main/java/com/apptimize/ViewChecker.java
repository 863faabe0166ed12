package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Finds the views of the app's class (loaded through its class loader) that are bound as leaves
 * of the tree, and tells its listeners when one is seen for the first time.
 */
class ViewChecker {
    private static final String TAG = ViewChecker.class.getSimpleName();
    // name of the view class bound as a leaf (hidden in this build)
    private static final String LEAF_CLASS = "";
    private static volatile Class<?> leafClass;

    private final List<ViewCheckListener> listeners = new ArrayList<ViewCheckListener>();
    private final Set<View> seen = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

    ViewChecker(ViewTracker tracker, ClassLoader classLoader, AppContext context) {
        try {
            leafClass = Class.forName(LEAF_CLASS, false, classLoader);
        } catch (ClassNotFoundException e) {
            Logger.verbose(TAG, LEAF_CLASS);
        }
    }

    public static boolean matches(View view) {
        Class<?> type = leafClass;
        return type != null && type.isInstance(view);
    }

    public void inspect(View view) {
        if (!matches(view) || !seen.add(view)) {
            return;
        }
        for (ViewCheckListener listener : new ArrayList<ViewCheckListener>(listeners)) {
            listener.onViewFound(view);
        }
    }

    public synchronized void addListener(ViewCheckListener listener) {
        listeners.add(listener);
    }
}
