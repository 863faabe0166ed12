/*
 * A preference writer that wipes all stored preferences by clearing the editor it is given.
 */
package com.apptimize;

import android.content.SharedPreferences;

class ClearPrefsWriter implements PreferenceWriter {
    final SettingsStore store;

    ClearPrefsWriter(SettingsStore store) {
        this.store = store;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.clear();
    }
}
