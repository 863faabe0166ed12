package com.apptimize;

import android.util.TypedValue;
import android.widget.TextView;

/** The text size of text views, in pixels. */
class FontModule {
    // name of the property and of its setter (hidden in this build)
    private static final String[] NAMES = { "", "" };

    public static void register(ViewPropertyRegistry registry) {
        final FloatConverter converter = new FloatConverter();
        registry.add(PropertyKey.of(NAMES[0], TextView.class, TextView::getTextSize,
                (view, size) -> view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size),
                converter::toNumber, value -> converter.toFloat((Number) value),
                ReflectionUtils.getMethod(TextView.class, float.class, NAMES[1])));
    }
}
