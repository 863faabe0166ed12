/*
 * Opens the database and begins its transaction on the first read, then reuses them so later reads
 * share that transaction. commit only marks success and close ends the transaction, so without
 * commit the work rolls back. After close, a later read starts a fresh transaction.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// The last stored event and the number of stored events, read in one transaction.
class StoredState {
    private final EventStoreHelper helper;
    private SQLiteDatabase db;

    StoredState(EventStoreHelper helper) {
        this.helper = helper;
    }

    private SQLiteDatabase database() {
        if (db == null) {
            db = helper.getInitializedDatabase();
            db.beginTransaction();
        }
        return db;
    }

    /**
     * With a null helper, every read returns null, an empty list or zero and never opens a
     * database.
     */
    public JSONObject readJson() {
        return helper == null ? null : helper.loadConfig(database());
    }

    // The stored events; none without a database.
    public List<JSONObject> readEvents() {
        return helper == null ? new ArrayList<JSONObject>() : helper.readAllEvents(database());
    }

    public int getEventCount() {
        return helper == null ? 0 : helper.countEvents(database());
    }

    public void commit() {
        if (db != null) {
            db.setTransactionSuccessful();
        }
    }

    public void close() {
        if (db != null) {
            db.endTransaction();
            db = null;
        }
    }
}
