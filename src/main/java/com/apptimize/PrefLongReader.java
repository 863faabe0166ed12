/*
 * Reads one long preference from the store's SharedPreferences and sets it, boxed, into the shared
 * AtomicReference for a caller on another thread.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class PrefLongReader extends SdkTask {
    final SettingsStore store;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final long defValue;

    PrefLongReader(SettingsStore store, AtomicReference value, Context appContext, String key, long defValue) {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // allowThreadDiskReads returns the policy in force, which finally puts back whether or not
        // the read succeeds.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            // A missing key yields defValue, so the reference is always set when getLong returns
            // normally.
            value.set(SettingsStore.getPreferences(store, appContext).getLong(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
