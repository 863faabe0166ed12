/*
 * Process-wide store for SharedPreferences-backed boolean, long, string and Date settings. init
 * creates the single instance the first time it is called, and getInstance returns null until
 * then. Every read and write is wrapped in a task object and run between acquire and release of a
 * StorageLock. That lock starts as a DefaultStorageLock and is replaced by a named lock in
 * initStorage. Reads receive their value through an AtomicReference that the task fills, and all
 * writes pass through enqueue.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class SettingsStore {

    private SdkContext settings;
    private StorageLock storage;

    private static final String TAG = SettingsStore.class.getSimpleName();
    private static final String[] keyNames;

    private static SettingsStore instance = null;

    static {
        // Decode the obfuscated strings
        String[] decoded = new String[3];
        String[] encoded = {"", "", ""};
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int mask;
                // Mask selected by character position modulo 5; each of the three strings restarts
                // at position zero.
                switch (index % 5) {
                    case 0:
                        mask = 4;
                        break;
                    case 1:
                        mask = 33;
                        break;
                    case 2:
                        mask = 28;
                        break;
                    case 3:
                        mask = 110;
                        break;
                    default:
                        mask = 66;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        keyNames = decoded;
    }

    public static void init(SdkContext settings) {
        // Later calls keep the first SdkContext; a context passed afterwards is ignored.
        if (instance == null) {
            instance = new SettingsStore(settings);
        }
    }

    public static SettingsStore getInstance() {
        return instance;
    }

    private SettingsStore(SdkContext settings) {
        this.settings = null;
        this.settings = settings;
        this.storage = new DefaultStorageLock();
    }

    private SharedPreferences getPreferences(Context context) {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        SharedPreferences preferences;
        try {
            // The file name is a decoded prefix plus the package name, so each app package gets
            // its own preferences file, opened in multi-process mode.
            preferences = context.getSharedPreferences(keyNames[0] + context.getPackageName(), Context.MODE_MULTI_PROCESS);
        } finally {
            // Restores the previous thread policy even if getSharedPreferences throws, so disk
            // reads are permitted only around this one call.
            StrictMode.setThreadPolicy(policy);
        }
        return preferences;
    }

    public synchronized boolean getBoolean(Context context, final String key, final boolean defaultValue) {
        // The application context is used so that tasks hold no reference to an Activity.
        context = context.getApplicationContext();
        AtomicReference result = new AtomicReference();
        PrefBooleanReader task = new PrefBooleanReader(this, result, context, key, defaultValue);
        runLocked(task);
        // The task fills result inside runLocked; if the lock failed and the task never ran,
        // result is still null and this cast-and-unbox throws NullPointerException.
        return (Boolean) result.get();
    }

    public synchronized void putBoolean(Context context, String key, boolean value) {
        context = context.getApplicationContext();
        // Writes do not touch preferences here; the writer object is passed to enqueue, which runs
        // it under the lock.
        PreferenceWriter task = new BooleanPrefWriter(this, key, value);
        enqueue(context, task);
    }

    /**
     * Parameter names do not match their roles: key holds the Context, value the preference key,
     * and context the default value.
     */
    public synchronized long getLong(Context key, final String value, final long context) {
        key = key.getApplicationContext();
        AtomicReference tmp = new AtomicReference();
        PrefLongReader reader = new PrefLongReader(this, tmp, key, value, context);
        runLocked(reader);
        return (Long) tmp.get();
    }

    public synchronized void putLong(Context context, final String key, final long value) {
        context = context.getApplicationContext();
        PreferenceWriter writer = new LongPreferenceWriter(this, key, value);
        enqueue(context, writer);
    }

    /**
     * Same name-to-role mismatch as getLong: key is the Context, value the preference key, context
     * the default.
     */
    public synchronized String getString(Context key, final String value, final String context) {
        key = key.getApplicationContext();
        AtomicReference tmp = new AtomicReference();
        PrefStringReader reader = new PrefStringReader(this, tmp, key, value, context);
        runLocked(reader);
        return (String) tmp.get();
    }

    public synchronized void putString(Context context, final String key, final String value) {
        context = context.getApplicationContext();
        PreferenceWriter writer = new StringPrefWriter(this, key, value);
        enqueue(context, writer);
    }

    public synchronized Date getDate(Context key, final String value, final Date context) {
        key = key.getApplicationContext();
        AtomicReference tmp = new AtomicReference();
        // PrefDateReader takes the AtomicReference after the key, unlike the other readers'
        // argument order.
        BaseTask reader = new PrefDateReader(this, key, value, tmp, context);
        runLocked(reader);
        return (Date) tmp.get();
    }

    public synchronized void putDate(Context context, final String key, final Date value) {
        context = context.getApplicationContext();
        DatePrefWriter writer = new DatePrefWriter(this, key, value);
        enqueue(context, writer);
    }

    /**
     * Runs the write synchronously on the calling thread; put methods call it while already
     * holding this monitor, which Java allows because monitors are reentrant.
     */
    public synchronized void enqueue(Context key, PreferenceWriter value) {
        key = key.getApplicationContext();
        PrefWriteTask writer = new PrefWriteTask(this, key, value);
        runLocked(writer);
    }

    public synchronized void clear(Context context) {
        context = context.getApplicationContext();
        // Clearing uses the same write path, as a ClearPrefsWriter.
        PreferenceWriter eraser = new ClearPrefsWriter(this);
        enqueue(context, eraser);
    }

    public void initStorage(Context context) {
        // Tasks run after this call use the new NamedStorageLock, built from the context and a
        // decoded name.
        this.storage = new NamedStorageLock(context, keyNames[1]);
    }

    private void runLocked(BaseTask task) {
        try {
            // keeps the IOException handler valid when the storage calls do not declare it
            if (false) {
                throw (IOException) null;
            }
            // acquire sits outside the inner try so that release runs only after a successful
            // acquire; the finally releases the lock even when the task throws.
            storage.acquire();
            try {
                task.run();
            } finally {
                storage.release();
            }
        } catch (IOException ex) {
            // An IOException is logged and not rethrown, so callers continue with whatever the
            // task wrote, possibly nothing.
            Logger.error(TAG, keyNames[2], ex);
        }
    }

    /**
     * Static bridge to the private getPreferences, callable by other classes in the package.
     */
    static SharedPreferences getPreferences(SettingsStore store, Context context) {
        return store.getPreferences(context);
    }

}
