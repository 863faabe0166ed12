/*
 * Interface for a component that can be refreshed, invalidated and asked for a checksum.
 */
package com.apptimize;

public interface Loader {
    void refresh();

    long getChecksum();

    void invalidate();
}
