/*
 * Robolectric tests of the utility calls. They cover a generated id kept across calls, a device id
 * stored and read back, copying text to the clipboard, and reading the explicit-enable annotation
 * from an activity. They also cover joining strings, converting microseconds to a date, and the
 * ABI and main-process checks.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ApptimizeUtilsTest {
    private Context context;

    /**
     * Carries the annotation so isExplicitlyEnabled has a positive case; the plain Activity is the
     * negative case.
     */
    @ApptimizeExplicitlyEnabled
    public static class MarkedActivity extends Activity {
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // Stored ids are read and written through the settings store, so it is initialised before
        // each test.
        SettingsStore.init(new SdkContext(context));
    }

    @Test
    public void storedIdIsMadeOnceAndKept() {
        String id = ApptimizeUtils.loadStoredId(context, null);
        assertNotNull(id);
        assertEquals(36, id.length());
        // A second load returns the first id, so the id is stored on the first call rather than
        // made again.
        assertEquals(id, ApptimizeUtils.loadStoredId(context, null));
    }

    @Test
    public void deviceIdIsStoredUnderTheHiddenKeyTheStoredIdAlsoUses() {
        ApptimizeUtils.notifyListener(context, "device-1");
        assertEquals("device-1", ApptimizeUtils.getDeviceId(context));
        // both keys are hidden (""), so they are one preference: the stored id is now the device id
        assertEquals("device-1", ApptimizeUtils.loadStoredId(context, null));
    }

    @Test
    public void variantListGoesToTheClipboardOnTheMainThread() {
        ClipData clip = ClipData.newPlainText("variants", "a,b");
        // The assertion follows at once with no looper idling, so when this is called on the main
        // thread the clip is set before the call returns.
        ApptimizeUtils.runOnMainOrNewThread(context, clip, "device-1");
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("a,b", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void explicitlyEnabledIsReadFromTheActivityAnnotation() {
        assertTrue(ApptimizeUtils.isExplicitlyEnabled(Robolectric.setupActivity(MarkedActivity.class)));
        assertFalse(ApptimizeUtils.isExplicitlyEnabled(Robolectric.setupActivity(Activity.class)));
        // A null activity gives false rather than failing.
        assertFalse(ApptimizeUtils.isExplicitlyEnabled(null));
    }

    @Test
    public void joinAndMicrosecondDates() {
        assertEquals("a-b-c", ApptimizeUtils.join(Arrays.asList("a", "b", "c"), "-"));
        // An empty list joins to the empty string, with no separator.
        assertEquals("", ApptimizeUtils.join(Collections.<String>emptyList(), "-"));
        // 1500999 microseconds divided by 1000 gives 1500 milliseconds; the remaining 999 are
        // dropped.
        assertEquals(1500L, ApptimizeUtils.toDate(1500999L).getTime());
    }

    @Test
    public void hiddenAbiNamesMakeEveryAbiTheSecondaryPlatform() {
        // the ABI prefixes are hidden (""): every ABI starts with "" so it counts as secondary,
        // never primary; it ends with "" (primary library) and equals no "" (no secondary library)
        assertFalse(ApptimizeUtils.isPrimaryAbi());
        assertTrue(ApptimizeUtils.isAlternateAbi());
        assertTrue(ApptimizeUtils.hasAbiSuffix());
        assertFalse(ApptimizeUtils.isBaseAbi());
        // Whatever else the platform description holds, it includes the device's CPU ABI.
        assertTrue(ApptimizeUtils.describePlatform().contains(ApptimizeUtils.getCpuAbi()));
    }

    @Test
    public void hiddenServiceNameLeavesTheProcessUnknown() {
        // getSystemService("") gives no ActivityManager: the check fails and is logged
        assertFalse(ApptimizeUtils.isMainProcess(context));
    }
}
