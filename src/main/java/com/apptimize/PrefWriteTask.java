/*
 * Applies one batch of preference changes. The PreferenceWriter receives the current
 * SharedPreferences to read and an editor to stage edits, and commit then stores them.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

class PrefWriteTask extends SdkTask {
    final SettingsStore store;
    final Context appContext;
    final PreferenceWriter modifier;

    PrefWriteTask(SettingsStore store, Context appContext, PreferenceWriter modifier) {
        this.store = store;
        this.appContext = appContext;
        this.modifier = modifier;
    }

    @Override
    public void run() {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            SharedPreferences prefs = SettingsStore.getPreferences(store, appContext);
            SharedPreferences.Editor editor = prefs.edit();
            modifier.write(prefs, editor);
            // commit writes synchronously on this thread, which is why disk writes are allowed
            // around it. If write throws first, the staged edits are never committed.
            editor.commit();
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }
}
