/*
 * Holds one key and one long value and stages them into a given SharedPreferences editor.
 */
package com.apptimize;

import android.content.SharedPreferences;

class LongPreferenceWriter implements PreferenceWriter {
    final String key;
    final long value;
    final SettingsStore settingsStore;
    
    LongPreferenceWriter(final SettingsStore settingsStore, final String key, final long value) {
        this.settingsStore = settingsStore;
        this.key = key;
        this.value = value;
    }
    
    @Override
    public void write(final SharedPreferences sharedPreferences, final SharedPreferences.Editor editor) {
        // Only puts the value into the editor; commit or apply is left to whoever supplied the
        // editor.
        editor.putLong(this.key, this.value);
    }
}
