package com.apptimize;

import android.widget.TextView;

/** The text, text style and vertical gravity of text views. */
class TextModule {
    // names of the properties and of the text setter (hidden in this build)
    private static final String[] NAMES = { "", "", "", "" };

    public static void register(ViewPropertyRegistry registry) {
        registry.add(PropertyKey.of(NAMES[0], TextView.class, TextView::getText, TextView::setText,
                CharSequence::toString, value -> value.toString(),
                ReflectionUtils.getMethod(TextView.class, CharSequence.class, NAMES[3])));
        registry.add(PropertyKey.of(NAMES[1], new TextStyleAccessor(), null, value -> ((Number) value).intValue()));
        registry.add(PropertyKey.of(NAMES[2], new VerticalGravityProperty(), null, value -> ((Number) value).intValue()));
    }
}
