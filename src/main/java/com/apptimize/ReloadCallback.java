package com.apptimize;

/**
 * The outcome of an image that the image cache was asked to load again.
 */
class ReloadCallback implements Completion {
    private final ImageCache cache;

    ReloadCallback(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public void onSuccess() {
        Logger.debug(ImageCache.tag, "image reloaded, " + cache.bitmaps.size() + " in memory");
    }

    @Override
    public void onFailure() {
        Logger.warn(ImageCache.tag, "image reload failed");
    }

    @Override
    public void complete() {
        onSuccess();
    }
}
