package com.apptimize;

import android.view.View;

/** The alpha of views. */
class AlphaModule {
    // name of the property and of its setter (hidden in this build)
    private static final String[] NAMES = { "", "" };

    public static void register(ViewPropertyRegistry registry) {
        final FloatConverter converter = new FloatConverter();
        registry.add(PropertyKey.of(NAMES[0], View.class, View::getAlpha, View::setAlpha,
                converter::toNumber, value -> converter.toFloat((Number) value),
                ReflectionUtils.getMethod(View.class, float.class, NAMES[1])));
    }
}
