/*
 * Keeps events and a saved configuration in a per-scope SQLite database, with one provider object
 * cached for each StorageScope. Events are stored as JSON text next to their id, read back as
 * parsed JSONObjects, counted, and deleted through an id list built from that same JSON. Table
 * setup runs through onCreate: from start(), after the drop statements in onUpgrade, and once per
 * instance from getInitializedDatabase, which sets the initialized flag. getConfig picks writable
 * or read-only Storage depending on whether the database file exists yet, and queues at most one
 * SchedulerTask on the shared executor when it does not. All SQL text and log messages come from
 * the strings table, which is filled when the class loads.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class EventStoreHelper
        extends SQLiteOpenHelper implements ApptimizeComponent {

    static final String logTag = EventStoreHelper.class.getSimpleName();

    /**
     * Set once by the first scheduleUpgrade call that wins compareAndSet, and never cleared here.
     * This limits each instance to one queued SchedulerTask and keeps databaseExists reporting
     * false from then on, unless initialized is set.
     */
    private AtomicBoolean upgradeScheduled = new AtomicBoolean(false);

    /**
     * Set by getInitializedDatabase after its first onCreate. While true, databaseExists reports
     * true and scheduleUpgrade does nothing.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);

    private Context context;
    private final String databaseName;
    final ThreadPoolExecutor executor;

    /**
     * Lazily filled map with one provider per scope, guarded by the static synchronized
     * getInstance. Later calls for the same scope return the cached provider and ignore the
     * context and executor they pass.
     */
    private static Map<StorageScope, DatabaseProvider> instances = new HashMap<StorageScope, DatabaseProvider>();

    public static synchronized DatabaseProvider getInstance(
            Context context,
            StorageScope storageScope,
            ThreadPoolExecutor executor) {

        if (!instances.containsKey(storageScope)) {
            instances.put(
                    storageScope,
                    new EventStoreImpl(context, storageScope, executor));
        }
        return instances.get(storageScope);
    }

    /**
     * Declared before the static initializer so the array exists when that block fills it in index
     * order.
     */
    private static final String[] strings = new String[41];

    public EventStoreHelper(
            Context context,
            StorageScope storageScope,
            ThreadPoolExecutor executor) {

        // Version 6 is the schema version that SQLiteOpenHelper compares with the stored one. A
        // lower stored version triggers onUpgrade when the database is first opened.
        super(context, fileNameFor(storageScope), null, 6);
        String databaseName = fileNameFor(storageScope);
        this.databaseName = databaseName;
        this.context = context;
        this.executor = executor;
    }

    static {
        String[] encoded = {
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            "", "", "", "", "",
            ""
        };
        // Each decoded entry lands at the same index, so strings[i] always matches encoded[i].
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Reverses the XOR mask applied to the stored string constants.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        // The mask cycles over five values by position. For example, index 7 gives 7 % 5 = 2 and
        // uses 71, and index 10 wraps back to 94.
        for (int i = 0; i < chars.length; i++) {
            int mask;
            switch (i % 5) {
                case 0:
                    mask = 94;
                    break;
                case 1:
                    mask = 91;
                    break;
                case 2:
                    mask = 71;
                    break;
                case 3:
                    mask = 105;
                    break;
                default:
                    mask = 119;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        // Interning makes equal decoded texts share one String instance.
        return new String(chars).intern();
    }

    private static String fileNameFor(StorageScope storageScope) {
        // Only SECONDARY maps to strings[6]. Every other scope, including null, gets strings[5].
        return storageScope==StorageScope.SECONDARY? strings[6]: strings[5];
    }

    @Override
    public void start() {
        SQLiteDatabase db = getWritableDatabase();
        Logger.logDebug( logTag, strings[32] + databaseName );
        // These two statements run before onCreate, so whatever they change is in place before the
        // tables are set up.
        db.execSQL( strings[31] );
        db.execSQL( strings[30] );
        onCreate( db );
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(strings[3]);
        db.execSQL(strings[4]);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The drop statements run for any old version. Only databases older than version 5 get the
        // extra statement below, and onCreate then rebuilds the tables in all cases.
        db.execSQL(strings[38]);
        db.execSQL(strings[34]);
        db.execSQL(strings[36]);
        db.execSQL(strings[37]);
        db.execSQL(strings[33]);

        if (oldVersion < 5) {
            db.execSQL(strings[35]);
        }

        onCreate(db);
    }

    private void insertEvent(SQLiteDatabase db, Event event) throws JSONException {
        if( event != null ) {
            ContentValues contentValues = new ContentValues();
            contentValues.put(strings[22], event.id);
            contentValues.put(strings[21], event.toJson().toString() );

            // A failed insert returns -1 and is only logged, so the caller goes on to the next
            // event.
            long result = db.insert(strings[19], null, contentValues);
            if (result == -1) {
                Logger.logError(logTag, strings[20]);
            }
        } else {
            // A null event throws NullPointerException. insertEvents catches only JSONException,
            // so this escapes to its caller.
            throw new NullPointerException();
        }
    }

    void insertEvents(SQLiteDatabase db, List<Event> events) {
        // The flag is read once at entry. When it is true, the loop stops after the first event,
        // so for three events only one is written.
        boolean bomb = Apptimize.abortLoops;
        if( events == null ) {
            Logger.logDebug( logTag, strings[16] );
        } else if( events.isEmpty() ) {
            Logger.logDebug( logTag, strings[18] );
        } else {
            for( Event aEvent : events ) {
                try {
                    insertEvent( db, aEvent );
                } catch( JSONException e ) {
                    // A JSON failure skips just that event, and the loop keeps going.
                    Logger.logException( logTag, strings[17], e );
                }
                if( bomb ) {
                    break;
                }
            }
        }
    }

    final List<JSONObject> readAllEvents(SQLiteDatabase db) {
        boolean bomb = Apptimize.abortLoops;
        List<JSONObject> results = new ArrayList<JSONObject>();
        Cursor cursor = null;

        try
        {
            final String selectQuery = strings[2];

            String[] emptyArray = new String[0];
            // Column 0 of each row must hold JSON text. Rows that fail to parse are logged and
            // left out, so the returned list can be shorter than the table.
            cursor = db.rawQuery(selectQuery, emptyArray);

            // move to first row
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                try {
                    results.add(new JSONObject(cursor.getString(0)));
                } catch( JSONException e ) {
                    Logger.logException(logTag, strings[0], e);
                }

                cursor.moveToNext();

                if( bomb ) {
                    break;
                }
            }
        } catch (Exception e) {
            // Any query failure leaves the events parsed so far in the result. Callers get a
            // partial or empty list, never null.
            Logger.logException(logTag, strings[1], e);
        } finally {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return results;
    }

    final int countEvents(SQLiteDatabase db) {
        int result = 0;
        Cursor cursor = null;

        try
        {
            final String selectQuery = strings[40];

            String[] emptyArray = new String[0];
            cursor = db.rawQuery(selectQuery, emptyArray);

            cursor.moveToFirst();
            // Takes only the first row's first column. No row or an error leaves the count at 0.
            while (!cursor.isAfterLast()) {
                result = cursor.getInt(0);
                break;
            }
        }
        catch( Exception e )
        {
            Logger.logException( logTag, strings[39], e );
        }
        finally
        {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return result;
    }

    JSONObject loadConfig(SQLiteDatabase db) {
        JSONObject savedConfiguration = null;
        Cursor cursor = null;
        try
        {
            String[] args = new String[0];
            cursor = db.rawQuery( strings[23], args);
            // Uses only the first row. Column 1 is parsed as the configuration JSON, and column 0
            // is compared with the id extracted from it.
            if( cursor.getCount() > 0 )
            {
                cursor.moveToFirst();
                savedConfiguration = new JSONObject( cursor.getString(1) );

               if( Event.extractId(savedConfiguration) != cursor.getLong(0) )
               {
                   // An id mismatch is only logged; the parsed configuration is still returned.
                   Logger.logError( logTag, strings[24] );
               }
            }
        }
        catch( JSONException e )
        {
            Logger.logException(logTag, strings[26], e);
            // Both failure paths return null, the same as when the table has no row.
            savedConfiguration = null;
        }
        catch( Exception e )
        {
            Logger.logException(logTag, strings[25], e);
            savedConfiguration = null;
        }
        finally
        {
            if( cursor != null ) {
                cursor.close();
            }
        }
        return savedConfiguration;
    }

    void deleteEvents(SQLiteDatabase db, List<JSONObject> eventsToDelete) {
        boolean bomb = Apptimize.abortLoops;
        StringBuilder list = new StringBuilder();

        // eventsToDelete must be non-null. The ids are joined with strings[10] between them, so
        // ids 4 and 9 become 4, then the separator, then 9.
        for( int i=0; i!=eventsToDelete.size(); i++ ) {
            try {
                long eventGlobalId = Event.extractId( eventsToDelete.get(i) );
                if (i != 0) {
                    list.append(strings[10]);
                }
                list.append(eventGlobalId);
            } catch( JSONException e ) {
                Logger.logException(logTag, strings[9], e);
            }
            if( bomb ) {
                break;
            }
        }

        // The joined id list is appended directly to the where-clause text from strings[12]. No
        // bind arguments are used.
        int rowscounter = db.delete(strings[11], strings[12] + list.toString() + "", new String[0]);
        // A count mismatch, such as 3 requested and 2 removed, is only logged as a warning.
        if( rowscounter != eventsToDelete.size() ) {
            Logger.logWarning( logTag, strings[13] + eventsToDelete.size() + strings[14] + rowscounter );
        }
    }

    private void insertKeyValue(SQLiteDatabase db, String key, String value) {
        if( key == null ) {
            throw new NullPointerException();
        } else if( value == null ) {
            throw new NullPointerException();
        }

        ContentValues contentValues = new ContentValues();
        contentValues.put("", key);
        contentValues.put("", value);

        long result = db.insert(strings[27], null, contentValues);
        if (result == -1) {
            Logger.logError(logTag, strings[28]);
        }
    }

    private void deleteByKey(SQLiteDatabase db, String key) {
        if( key != null ) {
            Object[] bindArgs = {(Object)key};
            // The key is passed as the only bind argument, so the statement in strings[15] must
            // have exactly one placeholder.
            db.execSQL(strings[15], bindArgs);
        } else {
            throw new NullPointerException();
        }
    }

    private String readValue(SQLiteDatabase db, String keyName)
    {
        String result = null;
        Cursor cursor = null;

        try
        {
            final String selectQuery = strings[8];

            String[] keys = {keyName};

            // keyName fills the single placeholder of the query in strings[8].
            cursor = db.rawQuery(selectQuery, keys);

            cursor.moveToFirst();
            while( !cursor.isAfterLast() )
            {
                // Only the first matching row's value is returned. Null means no match or a failed
                // query.
                result = cursor.getString(0);
                break;
            }
        }
        catch( Exception e )
        {
            Logger.logException( logTag, strings[7] + keyName, e );
        }
        finally
        {
            if( cursor != null ) {
                cursor.close();
            }
        }

        return result;
    }

    // A scheduled but unfinished upgrade counts as not existing yet.
    private synchronized boolean databaseExists() {
        return initialized.get() || ( !upgradeScheduled.get() && context.getDatabasePath( databaseName ).exists() );
    }

    private void scheduleUpgrade() {
        // compareAndSet lets only one caller submit, even when several threads race while the
        // database is still uninitialized.
        if( !initialized.get() && upgradeScheduled.compareAndSet(false, true) ) {
            Logger.logVerbose(logTag, strings[29] + databaseName);
            executor.submit( new SchedulerTask(this) );
        }
    }

    final SQLiteDatabase getInitializedDatabase() {
        SQLiteDatabase db = getWritableDatabase();
        // This check and the set below are separate steps. The first call on an instance runs
        // onCreate, and later calls only open the database.
        if( !initialized.get() ) {
            onCreate( db );
            initialized.set( true );
        }
        return db;
    }

    @Override
    public synchronized Storage getConfig() {
        // Runs under the instance lock, together with databaseExists. A missing database yields
        // WritableStorage and schedules the task; otherwise ReadOnlyStorage is returned.
        if( !databaseExists() ) {
            scheduleUpgrade();
            return new WritableStorage( this );
        }

        return new ReadOnlyStorage( this );
    }

    @Override
    public EventWriter getEventQueue() {
        // Each call returns a fresh wrapper around this helper, and no instance is cached.
        return new DefaultStorageAccess( this );
    }

}
