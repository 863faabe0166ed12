/*
 * Fetches one String preference from the store's SharedPreferences and places it in the shared
 * AtomicReference, so another thread can read the result.
 */
package com.apptimize;

import android.content.Context;
import android.os.StrictMode;

import java.util.concurrent.atomic.AtomicReference;

class PrefStringReader extends SdkTask {
    final SettingsStore store;
    final AtomicReference value;
    final Context appContext;
    final String key;
    final String defValue;

    PrefStringReader(SettingsStore store, AtomicReference value, Context appContext, String key, String defValue) {
        this.store = store;
        this.value = value;
        this.appContext = appContext;
        this.key = key;
        this.defValue = defValue;
    }

    @Override
    public void run() {
        // allowThreadDiskWrites permits disk reads as well as writes. The previous policy is saved
        // here and restored in finally.
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            // getString gives back defValue, which may itself be null, when key is not stored.
            value.set(SettingsStore.getPreferences(store, appContext).getString(key, defValue));
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
