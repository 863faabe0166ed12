/*
 * Keeps each drawable passed to draw, in call order; nothing is rendered.
 */
package com.apptimize;

import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;

/** Collects the drawables rendered into it. */
public class Canvas {
    final List<BitmapDrawable> drawn = new ArrayList<BitmapDrawable>();

    public void draw(BitmapDrawable drawable) {
        drawn.add(drawable);
    }
}
