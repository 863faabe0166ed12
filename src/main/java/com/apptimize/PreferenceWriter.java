/*
 * Callback handed both the preferences and their editor so it can stage writes.
 */
package com.apptimize;

import android.content.SharedPreferences;

public interface PreferenceWriter {
    void write(final SharedPreferences preferences, final SharedPreferences.Editor editor);
}
