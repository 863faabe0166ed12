/*
 * Turns a drawable into a bitmap, reusing a BitmapDrawable's own bitmap when it has one.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

class BitmapUtil {
    /** Draws the drawable into a bitmap of its intrinsic size (at least 1x1). */
    public static Bitmap toBitmap(Drawable drawable) {
        // A null drawable throws JsonException instead of returning null.
        if (drawable == null) {
            throw new JsonException("");
        }
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables without an intrinsic size, such as a plain colour, report -1; max(1, ...)
        // keeps createBitmap from failing and gives a 1x1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }
}
