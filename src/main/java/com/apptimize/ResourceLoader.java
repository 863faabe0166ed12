/*
 * Base for loaders that parse a stream into T. Subclass constructors fill the public file name,
 * folder, MIME type and default value fields.
 */
package com.apptimize;

import java.io.InputStream;

abstract class ResourceLoader<T> {
    final NetworkClient networkClient;
    /**
     * All four fields start null; the JSON loader sets folder but leaves MIME type null, and the
     * string loader does the reverse.
     */
    public String fileName = null;
    public String folder = null;
    public String mimeType = null;
    public String defaultValue = null;

    ResourceLoader(NetworkClient networkClient) {
        this.networkClient = networkClient;
    }

    public abstract T parse(InputStream iStream);
}
