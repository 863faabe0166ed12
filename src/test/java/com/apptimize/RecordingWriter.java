/*
 * Records what the code under test hands an event writer, so tests can inspect it afterwards.
 * beginWrite returns this same object, so every write session adds to the same lists and counters.
 * enqueue runs each task at once on the calling thread.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** An EventWriter that keeps what it is given, for the batch and tracker tests. */
class RecordingWriter implements EventWriter, DatabaseProvider.Opened {
    final List<Event> written = new ArrayList<Event>();
    final List<List<JSONObject>> removed = new ArrayList<List<JSONObject>>();
    int commits;
    int closes;
    int count;

    @Override
    public EventWriter beginWrite() {
        return this;
    }

    @Override
    public void writeEvents(List<Event> events) {
        written.addAll(events);
    }

    @Override
    public void write(List<JSONObject> events) {
        // Stores a copy, so later changes to the caller's list leave the recorded batch as it was.
        removed.add(new ArrayList<JSONObject>(events));
    }

    @Override
    public void commit() {
        commits++;
    }

    @Override
    public void close() {
        closes++;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public void enqueue(Runnable task) {
        task.run();
    }
}
