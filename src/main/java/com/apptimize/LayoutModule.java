/*
 * Registers two int view properties, layout width and layout height, each read from and written to
 * the view's LayoutParams. Reading gives null when the view has no params. Incoming values of any
 * Number type are narrowed with intValue, so 120.0 from JSON becomes 120.
 */
package com.apptimize;

import android.view.View;
import android.view.ViewGroup;

/** The width and height that views ask of their layout. */
class LayoutModule {
    // names of the properties (hidden in this build)
    private static final String[] NAMES = { "", "" };

    public static void register(ViewPropertyRegistry registry) {
        registry.add(PropertyKey.of(NAMES[0], View.class,
                view -> view.getLayoutParams() == null ? null : view.getLayoutParams().width,
                (view, width) -> {
                    // The setter needs params to exist already. Setting the field alone does not
                    // ask for a new layout, so the params are handed back through setLayoutParams,
                    // which does.
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.width = width;
                    view.setLayoutParams(params);
                }, null, value -> ((Number) value).intValue(), null));
        registry.add(PropertyKey.of(NAMES[1], View.class,
                view -> view.getLayoutParams() == null ? null : view.getLayoutParams().height,
                (view, height) -> {
                    ViewGroup.LayoutParams params = view.getLayoutParams();
                    params.height = height;
                    view.setLayoutParams(params);
                }, null, value -> ((Number) value).intValue(), null));
    }
}
