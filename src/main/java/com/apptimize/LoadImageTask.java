package com.apptimize;

import java.net.URI;

/**
 * Loads one image (from the cache folder or over the network) and reports it.
 */
class LoadImageTask implements Runnable {
    private final BitmapLoader loader;
    private final URI uri;

    LoadImageTask(BitmapLoader loader, URI uri) {
        this.loader = loader;
        this.uri = uri;
    }

    @Override
    public void run() {
        loader.resolveBitmap(uri);
    }
}
