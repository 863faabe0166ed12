/*
 * Returns the drawable wrapped by an InsetDrawable; the lint suppression allows getDrawable, which
 * newer Android API levels added.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

class DrawableUnwrapper {

    @SuppressLint("NewApi")
    public static Drawable getInnerDrawable(InsetDrawable insetDrawable) {
        return insetDrawable.getDrawable();
    }
}
