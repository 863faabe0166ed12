package com.apptimize;

import java.io.File;
import java.net.URI;
import java.util.Set;

/**
 * Downloads into the cache folder the network images that are not there yet; loads of the same
 * image wait for it meanwhile (see DiskCache).
 */
class PrefetchTask implements Runnable {
    private final BitmapLoader loader;
    private final Set<URI> uris;

    PrefetchTask(BitmapLoader loader, Set<URI> uris) {
        this.loader = loader;
        this.uris = uris;
    }

    @Override
    public void run() {
        for (URI uri : uris) {
            if (!loader.isNetworkUri(uri)
                    || new File(BitmapLoader.cacheDir(loader.context), loader.fileName(uri)).exists()) {
                continue;
            }
            loader.tracker.begin(uri);
            try {
                loader.downloadBitmap(uri);
            } finally {
                loader.tracker.markDone(uri);
            }
        }
    }
}
