/*
 * Opens the database; the opened handle begins writes through an EventWriter.
 */
package com.apptimize;

public interface DatabaseProvider {
    interface Opened {
        EventWriter beginWrite();
    }

    Opened open();
}
