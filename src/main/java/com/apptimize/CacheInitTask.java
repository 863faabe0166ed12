package com.apptimize;

/**
 * Creates the cache folder of the BitmapLoader off the calling thread.
 */
class CacheInitTask implements Runnable {
    private final BitmapLoader loader;

    CacheInitTask(BitmapLoader loader) {
        this.loader = loader;
    }

    @Override
    public void run() {
        loader.ensureCacheDir();
    }
}
