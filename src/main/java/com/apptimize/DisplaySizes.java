/*
 * Fills the given Point with the display's full real size, with the lint API check suppressed.
 */
package com.apptimize;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.view.Display;

class DisplaySizes {
    @SuppressLint("NewApi")
    public static void readRealSize(Display display, Point point) {
        display.getRealSize(point);
    }
}
