/*
 * Storage writer; EventUploader.sync passes it pending payloads through write, then as Events
 * through writeEvents.
 */
package com.apptimize;

import org.json.JSONObject;

import java.util.List;

public interface EventWriter {
    void writeEvents(List<Event> events);

    void write(List<JSONObject> events);

    void commit();

    void close();

    int getCount();

    void enqueue(Runnable task);
}
