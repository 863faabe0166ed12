package com.apptimize;

import android.content.res.Resources;
import android.widget.ImageView;

/** Sets the image of image views to an app resource given by its full name; it cannot be read back. */
class ImageResourceModule {
    // name of the property and of its setter (hidden in this build)
    private static final String[] NAMES = { "", "" };

    public static void register(ViewPropertyRegistry registry, final Resources resources, ImageCache cache) {
        registry.add(PropertyKey.<String, ImageView>of(NAMES[0], ImageView.class, null,
                (view, name) -> view.setImageResource(resources.getIdentifier(name, null, null)),
                null, value -> (String) value,
                ReflectionUtils.getMethod(ImageView.class, int.class, NAMES[1])));
    }
}
