/*
 * Reads one boolean preference from the store's SharedPreferences. It publishes the boxed result
 * through an AtomicReference, so another thread can pick it up after the task runs.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class PrefBooleanReader extends SdkTask {
    final SettingsStore store;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final boolean defValue;

    PrefBooleanReader(SettingsStore store, AtomicReference value, Context appContext, String key, boolean defValue) {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // Disk reads are allowed only for this lookup. The finally block restores the earlier
        // policy even when the read throws.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskReads();
        try {
            // getBoolean returns defValue when key is absent.
            value.set(SettingsStore.getPreferences(store, appContext).getBoolean(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
