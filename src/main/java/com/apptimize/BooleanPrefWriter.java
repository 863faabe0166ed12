/*
 * Stages one boolean preference: write puts value under key in the supplied editor and neither
 * commits nor applies it, so the caller must persist the editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class BooleanPrefWriter implements PreferenceWriter {
    final SettingsStore store;
    final String key;
    final boolean value;

    BooleanPrefWriter(SettingsStore store, String key, boolean value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putBoolean(key, value);
    }
}
