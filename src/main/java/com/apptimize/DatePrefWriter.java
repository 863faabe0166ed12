/*
 * Preference writer that stores a date under its key as epoch milliseconds through putLong; a null
 * date throws.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.Date;

class DatePrefWriter implements PreferenceWriter {
    final SettingsStore store;
    final String key;
    final Date value;

    DatePrefWriter(SettingsStore store, String key, Date value) {
        this.store = store;
        this.key = key;
        this.value = value;
    }

    @Override
    public void write(SharedPreferences prefs, SharedPreferences.Editor editor) {
        editor.putLong(key, value.getTime());
    }
}
