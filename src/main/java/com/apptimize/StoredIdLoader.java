package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Reads the stored id under the storage lock and, when there is none yet, makes and stores a new one.
 */
class StoredIdLoader implements PreferenceWriter {
    final AtomicReference<String> storedId;

    StoredIdLoader(AtomicReference<String> storedId) {
        this.storedId = storedId;
    }

    @Override
    public void write(SharedPreferences preferences, SharedPreferences.Editor editor) {
        String id = preferences.getString(ApptimizeUtils.stringTable[11], null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            editor.putString(ApptimizeUtils.stringTable[11], id);
        }
        storedId.set(id);
    }
}
