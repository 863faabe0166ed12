/*
 * Registers four view properties, one for each padding side, on the registry. Each key reads its
 * side through the matching getter. It sets its side by calling setPadding with the other three
 * sides read back from the view. Values coming from JSON are cut to int, so 8.7 becomes 8.
 */
package com.apptimize;

import android.view.View;

/** The four paddings of views. */
class PaddingModule {
    // names of the left, top, right and bottom padding (hidden in this build)
    private static final String[] NAMES = { "", "", "", "" };

    public static void register(ViewPropertyRegistry registry) {
        // setPadding only takes all four sides in the order left, top, right, bottom, so each
        // setter must pass the current values of the other sides. The null setter method leaves
        // the key's method list empty, so onSetterCalled never reports these keys.
        registry.add(PropertyKey.of(NAMES[0], View.class, View::getPaddingLeft,
                (v, p) -> v.setPadding(p, v.getPaddingTop(), v.getPaddingRight(), v.getPaddingBottom()),
                null, value -> ((Number) value).intValue(), null));
        registry.add(PropertyKey.of(NAMES[1], View.class, View::getPaddingTop,
                (v, p) -> v.setPadding(v.getPaddingLeft(), p, v.getPaddingRight(), v.getPaddingBottom()),
                null, value -> ((Number) value).intValue(), null));
        registry.add(PropertyKey.of(NAMES[2], View.class, View::getPaddingRight,
                (v, p) -> v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), p, v.getPaddingBottom()),
                null, value -> ((Number) value).intValue(), null));
        registry.add(PropertyKey.of(NAMES[3], View.class, View::getPaddingBottom,
                (v, p) -> v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), p),
                null, value -> ((Number) value).intValue(), null));
    }
}
