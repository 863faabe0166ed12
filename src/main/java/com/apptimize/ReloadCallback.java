package com.apptimize;

/**
 * The outcome of an image that the image cache was asked to load again.
 */
class ReloadCallback implements Completion {
    // hidden like the SDK's other messages
    private static final String RELOADED = "";
    private static final String FAILED = "";
    private final ImageCache cache;

    ReloadCallback(ImageCache cache) {
        this.cache = cache;
    }

    @Override
    public void onSuccess() {
        Logger.debug(ImageCache.tag, RELOADED + cache.bitmaps.size());
    }

    @Override
    public void onFailure() {
        Logger.warn(ImageCache.tag, FAILED);
    }

    @Override
    public void complete() {
        onSuccess();
    }
}
