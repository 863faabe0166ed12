package com.apptimize;

import java.net.URI;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the images of the image cache in the cache folder: the images used (touched) since the
 * last round are handed to the BitmapLoader to be fetched into the folder once no load is pending,
 * and a load waits while another thread is fetching the same image.
 */
class DiskCache {
    private final ImageCache cache;
    private final Set<URI> touched = Collections.newSetFromMap(new ConcurrentHashMap<URI, Boolean>());
    private final Map<URI, Thread> fetching = new ConcurrentHashMap<URI, Thread>();

    DiskCache(ImageCache cache, Object marker) {
        this.cache = cache;
    }

    public void touch(URI uri) {
        touched.add(uri);
    }

    public void store(URI uri, byte[] data) {
        cache.downloader.saveToDisk(uri, data);
    }

    void begin(URI uri) {
        fetching.put(uri, Thread.currentThread());
    }

    public synchronized void markDone(URI uri) {
        fetching.remove(uri);
        notifyAll();
    }

    public boolean isPending(URI uri) {
        Thread fetcher = fetching.get(uri);
        return fetcher != null && fetcher != Thread.currentThread();
    }

    public synchronized void waitFor(URI uri) {
        while (isPending(uri)) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private void keepTouched() {
        Set<URI> uris = new HashSet<URI>(touched);
        if (uris.isEmpty()) return;
        touched.removeAll(uris);
        cache.downloader.prefetch(uris);
    }

    static void keepTouched(DiskCache cache) {
        cache.keepTouched();
    }
}
