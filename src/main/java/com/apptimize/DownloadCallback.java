package com.apptimize;

import android.graphics.Bitmap;

import java.net.URI;

/**
 * Hands the loads of the BitmapLoader back to the image cache.
 */
class DownloadCallback implements BitmapLoadListener {
    private final ImageCache cache;

    DownloadCallback(ImageCache cache, Object marker) {
        this.cache = cache;
    }

    @Override
    public void onBitmapLoaded(URI uri, Bitmap bitmap) {
        ImageCache.finishLoad(cache, uri, bitmap);
    }
}
