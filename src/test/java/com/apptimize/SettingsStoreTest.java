/*
 * Checks SettingsStore against the app's shared preferences under Robolectric. Typed values put
 * through the store read back unchanged, absent keys return the caller's default, and clear
 * removes what was stored.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class SettingsStoreTest {
    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Runs before each test, so the store returned by getInstance is set up with an SdkContext
        // over this application context.
        SettingsStore.init(new SdkContext(context));
    }

    @Test
    public void valuesPutAreReadBackFromTheAppPreferences() {
        SettingsStore store = SettingsStore.getInstance();
        store.putBoolean(context, "flag", true);
        store.putLong(context, "count", 42L);
        store.putString(context, "name", "value");
        // Date equality compares millisecond time, so getDate must return a Date holding 1234567.
        store.putDate(context, "when", new Date(1234567L));

        assertTrue(store.getBoolean(context, "flag", false));
        assertEquals(42L, store.getLong(context, "count", 0L));
        assertEquals("value", store.getString(context, "name", null));
        assertEquals(new Date(1234567L), store.getDate(context, "when", null));
        // the preferences file is named by a hidden prefix ("") and the package name
        assertEquals("value", context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)
                .getString("name", null));
    }

    @Test
    public void missingKeysGiveTheDefaultAndClearRemovesAll() {
        SettingsStore store = SettingsStore.getInstance();
        Date fallback = new Date(5L);
        // Both getters return exactly the default passed in when the key is absent.
        assertEquals(fallback, store.getDate(context, "absent", fallback));
        assertEquals(7L, store.getLong(context, "absent", 7L));

        store.putString(context, "name", "value");
        store.putBoolean(context, "flag", true);
        // After clear, the getters fall back to their defaults: null for the string and false for
        // the flag.
        store.clear(context);
        assertNull(store.getString(context, "name", null));
        assertFalse(store.getBoolean(context, "flag", false));
    }
}
