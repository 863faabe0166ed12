package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Receives the bitmaps that the BitmapLoader has loaded; a null bitmap is a failed load.
 */
public interface BitmapLoadListener {
    void onBitmapLoaded(URI uri, Bitmap bitmap);
}
