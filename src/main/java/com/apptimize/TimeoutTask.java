package com.apptimize;

import java.net.URI;

/**
 * Fails the load of an image that the listener has not answered in time.
 */
class TimeoutTask implements Runnable {
    private final ImageCache cache;
    private final URI uri;

    TimeoutTask(ImageCache cache, URI uri) {
        this.cache = cache;
        this.uri = uri;
    }

    @Override
    public void run() {
        ImageCache.finishLoad(cache, uri, null);
    }
}
