/*
 * Puts one fixed string under one fixed key into the editor it is given. Applying or committing
 * the editor is left to whoever calls write.
 */
package com.apptimize;

import android.content.SharedPreferences;

class StringPrefWriter implements PreferenceWriter {
    final SettingsStore store;
    final String key;
    final String value;

    StringPrefWriter(SettingsStore store, String key, String value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }
}
