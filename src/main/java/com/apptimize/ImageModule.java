package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONObject;

/** The image of image views that show a state list, in the JSON form of its states' images. */
class ImageModule {
    // name of the property and of its setter (hidden in this build)
    private static final String[] NAMES = { "", "" };

    public static void register(ViewPropertyRegistry registry, ImageCache cache) {
        final StateListConverter converter = new StateListConverter(cache.createRequest());
        registry.add(PropertyKey.of(NAMES[0], ImageView.class,
                view -> view.getDrawable() instanceof StateListDrawable
                        ? new DrawableState(view.getDrawable(), (StateListDrawable) view.getDrawable(), new ArrayList<int[]>())
                        : null,
                (view, state) -> view.setImageDrawable(state.stateList),
                converter::toJson, value -> converter.fromJson((JSONObject) value),
                ReflectionUtils.getMethod(ImageView.class, Drawable.class, NAMES[1])));
    }
}
