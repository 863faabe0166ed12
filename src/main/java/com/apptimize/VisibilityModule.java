package com.apptimize;

import android.view.View;

/** The visibility of views. */
class VisibilityModule {
    // name of the property and of its setter (hidden in this build)
    private static final String[] NAMES = { "", "" };

    public static void register(ViewPropertyRegistry registry) {
        registry.add(PropertyKey.of(NAMES[0], View.class, View::getVisibility, View::setVisibility,
                null, value -> ((Number) value).intValue(),
                ReflectionUtils.getMethod(View.class, int.class, NAMES[1])));
    }
}
