/*
 * Task that reads a stored millisecond timestamp from the store's preferences and sets it on the
 * reference as a Date. If the key is missing, it sets defValue.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

class PrefDateReader extends SdkTask {
    final SettingsStore store;
    final Context appContext;
    final String key;
    final AtomicReference value;
    final Date defValue;

    PrefDateReader(SettingsStore store, Context appContext, String key, AtomicReference value, Date defValue) {
        this.store = store;
        this.appContext = appContext;
        this.key = key;
        this.value = value;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Getting the preferences may read from disk, so disk reads are allowed on this thread.
        // The finally block puts back the previous policy even if the read throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            SharedPreferences prefs = SettingsStore.getPreferences(store, appContext);
            // The contains check keeps a missing key apart from a stored 0, which would give the
            // epoch date.
            value.set(prefs.contains(key) ? new Date(prefs.getLong(key, 0L)) : defValue);
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
