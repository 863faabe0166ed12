package com.apptimize;

/**
 * The lifecycle of a cache of resources, as the image cache follows it.
 */
public interface CacheLifecycle {
    void onResume();

    void onPause();

    void onDestroy();

    long getCacheSize();
}
