/*
 * Registers a background-colour property for every View, with a getter, a setter, JSON conversions
 * and the reflected int setter.
 */
package com.apptimize;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import org.json.JSONObject;

/** The background colour of views whose background is a plain colour. */
class BackgroundModule {
    // name of the property and of its setter (hidden in this build)
    private static final String[] NAMES = { "", "" };

    public static void register(ViewPropertyRegistry registry) {
        final ColorJsonConverter<Integer> converter = new ColorJsonConverter<Integer>() {
            @Override
            protected int[] toRgbArray(Integer color) {
                // Channels come out in red, green, blue, alpha order; e.g. 0x80FF0000 gives {255,
                // 0, 0, 128}.
                return new int[] { Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) };
            }

            @Override
            protected Integer createFromRgb(int r, int g, int b) {
                // Color.rgb gives a fully opaque colour, so a colour read back from JSON always
                // has alpha 255.
                return Color.rgb(r, g, b);
            }

            @Override
            public Class<Integer> getValueClass() {
                return Integer.class;
            }
        };
        // The getter returns null for any background that is not a plain ColorDrawable, such as an
        // image or a gradient.
        registry.add(PropertyKey.of(NAMES[0], View.class,
                view -> view.getBackground() instanceof ColorDrawable ? ((ColorDrawable) view.getBackground()).getColor() : null,
                View::setBackgroundColor, converter::toJson, value -> converter.fromJson((JSONObject) value),
                ReflectionUtils.getMethod(View.class, int.class, NAMES[1])));
    }
}
