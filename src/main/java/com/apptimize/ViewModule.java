package com.apptimize;

import android.view.View;

/** Whether views are enabled. */
class ViewModule {
    // name of the property and of its setter (hidden in this build)
    private static final String[] NAMES = { "", "" };

    public static void register(ViewPropertyRegistry registry) {
        registry.add(PropertyKey.of(NAMES[0], View.class, View::isEnabled, View::setEnabled,
                null, value -> (Boolean) value,
                ReflectionUtils.getMethod(View.class, boolean.class, NAMES[1])));
    }
}
