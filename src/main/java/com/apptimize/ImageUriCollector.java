package com.apptimize;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects, in order and once each, the image URIs that the DrawableHelpers of the image cache
 * meet while the set actions of entries are bound.
 */
public class ImageUriCollector {
    private final List<URI> uris = new ArrayList<URI>();

    public ImageUriCollector(ImageCache cache, Object marker) {
    }

    public synchronized void clear() {
        uris.clear();
    }

    public synchronized void add(URI uri) {
        if (!uris.contains(uri)) {
            uris.add(uri);
        }
    }

    public synchronized List<URI> getUris() {
        return new ArrayList<URI>(uris);
    }
}
