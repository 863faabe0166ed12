/*
 * EventWriter over an EventStoreHelper. Inserts, deletes and counts share one database handle and
 * transaction; commit marks it successful and close ends it, so changes persist only if commit
 * comes before close.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

// Writes to the event store in one transaction, opened on first use.
class DefaultStorageAccess implements EventWriter {
    private final EventStoreHelper helper;
    private SQLiteDatabase db;

    DefaultStorageAccess(EventStoreHelper helper) {
        this.helper = helper;
    }

    private SQLiteDatabase database() {
        if (db == null) {
            db = helper.getInitializedDatabase();
            // The transaction begins with the first operation, so even getCount opens one that
            // close must end.
            db.beginTransaction();
        }
        return db;
    }

    @Override
    public void writeEvents(List<Event> events) {
        helper.insertEvents(database(), events);
    }

    // Removes the given events, which the server has received.
    @Override
    public void write(List<JSONObject> events) {
        helper.deleteEvents(database(), events);
    }

    @Override
    public void commit() {
        if (db != null) {
            db.setTransactionSuccessful();
        }
    }

    @Override
    public void close() {
        if (db != null) {
            db.endTransaction();
            // Cleared so the next operation opens a new transaction.
            db = null;
        }
    }

    @Override
    public int getCount() {
        return helper.countEvents(database());
    }

    @Override
    public void enqueue(Runnable task) {
        // The task runs on the helper's executor, outside this writer's transaction.
        helper.executor.execute(task);
    }
}
