package com.apptimize;

import android.content.res.ColorStateList;
import android.widget.TextView;

import org.json.JSONObject;

/** The text colour of text views. */
class ColorModule {
    // name of the property and of its setter (hidden in this build)
    private static final String[] NAMES = { "", "" };

    public static void register(ViewPropertyRegistry registry) {
        final ColorStateListAdapter converter = new ColorStateListAdapter();
        registry.add(PropertyKey.of(NAMES[0], TextView.class, TextView::getTextColors, TextView::setTextColor,
                converter::toJson, value -> converter.fromJson((JSONObject) value),
                ReflectionUtils.getMethod(TextView.class, ColorStateList.class, NAMES[1])));
    }
}
