/*
 * Converts a ColorStateList to and from RGB components for ColorJsonConverter. Building from RGB
 * yields a single-color list, and reading back uses only the default color.
 */
package com.apptimize;

import android.content.res.ColorStateList;
import android.graphics.Color;

public class ColorStateListAdapter extends ColorJsonConverter<ColorStateList> {

    @Override
    public Class<ColorStateList> getValueClass() {
        return ColorStateList.class;
    }

    @Override
    protected ColorStateList createFromRgb(int red, int green, int blue) {
        return ColorStateList.valueOf(Color.rgb(red, green, blue));
    }

    @Override
    protected int[] toRgbArray(ColorStateList colorStateList) {
        boolean state = Toggles.state;
        // Colors for specific states are dropped; only the default color is split, and alpha is
        // appended as a fourth entry after red, green and blue.
        int color = colorStateList.getDefaultColor();
        int[] rgbaValues = {
            Color.red(color),
            Color.green(color),
            Color.blue(color),
            Color.alpha(color)
        };
        if (SdkTask.value != 0) {
            Toggles.state = !state;
        }

        return rgbaValues;
    }
}
