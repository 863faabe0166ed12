package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigCacheTest {
    private Context context;
    private SdkContext sdk;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        sdk = new SdkContext(context);
        SettingsStore.init(sdk);
        SettingsStore.getInstance().clear(context);
        UserId.set("user-1");
    }

    // Both stored id lists (forced logging, opt-out) sit under the hidden key "".
    private void storeIds(String... ids) {
        SettingsStore.getInstance().putString(context, "", new JSONArray(Arrays.asList(ids)).toString());
    }

    @Test
    public void theOptOutDecisionComesFromTheStoredIdLists() {
        storeIds("someone-else");
        ConfigCache cache = new ConfigCache(context, sdk, true, true);
        assertFalse(cache.isOptedOut());
        assertTrue(cache.shouldSend());

        storeIds("user-1");
        cache = new ConfigCache(context, sdk, true, true);
        assertTrue(cache.isOptedOut());
        assertFalse(cache.shouldSend());
        assertTrue(cache.log(ApptimizeOptions.LogLevel.INFO, "tag", "message"));

        cache.setOptedOut(false);
        assertFalse(cache.log(ApptimizeOptions.LogLevel.INFO, "tag", "message"));
        // the user is still on the forced-logging list
        assertFalse(cache.shouldSend());
    }

    @Test
    public void aSecondaryProcessWithoutScanningIsOptedOut() {
        ConfigCache cache = new ConfigCache(context, sdk, false, false);
        assertTrue(cache.isOptedOut());
        assertFalse(cache.shouldSend());
    }

    @Test
    public void applyConfigStoresTheListAndOptsOutAListedUser() {
        storeIds();
        ConfigCache cache = new ConfigCache(context, sdk, true, true);
        assertFalse(cache.isOptedOut());

        // the config's list keys are hidden (""), so one list serves as both opt-in and block list
        cache.applyConfig(new JSONObject().put("", new JSONArray().put("user-1")));
        assertTrue(cache.isOptedOut());
        assertEquals("[\"user-1\"]", SettingsStore.getInstance().getString(context, "", null));
    }

    @Test
    public void theStoredPayloadUsesAHiddenCharsetAndSoIsNeitherWrittenNorRead() throws Exception {
        ConfigCache cache = new ConfigCache(context, sdk, true, true);
        // getBytes("") throws UnsupportedEncodingException: nothing is written
        assertFalse(cache.writeStoredPayload("payload"));
        // the cache file is "" + the user id in the cache folder; Scanner(file, "") fails, so null is read
        File file = new File(context.getCacheDir(), "user-1");
        FileOutputStream out = new FileOutputStream(file);
        out.write("payload".getBytes("UTF-8"));
        out.close();
        assertNull(cache.readStoredPayload());
        cache.clearCache();
        assertFalse(file.exists());
    }

    @Test
    public void staleEntriesAreSwept() throws Exception {
        File entry = new File(context.getFilesDir(), "process-1");
        FileOutputStream out = new FileOutputStream(entry);
        out.write("exit".getBytes("UTF-8"));
        out.close();
        // the entries folder and the stale prefixes are hidden (""): every file of the app's files
        // folder is an entry whose name starts with a stale prefix, so each one is taken and removed
        ConfigCache.sweepStaleFiles(context, sdk);
        assertFalse(entry.exists());
    }

    private static ActivityCallbacks recorder(final String name, final List<String> calls) {
        return new ActivityCallbacks() {
            @Override
            public void onStart() {
                calls.add(name + " start");
            }

            @Override
            public void onActivityStart(Activity activity) {
                calls.add(name + " activityStart");
            }

            @Override
            public void onActivityStop(Activity activity) {
                calls.add(name + " activityStop");
            }
        };
    }

    // Callbacks handed in after setup follow the app's activities until released; a fetched configuration
    // that lists this user reaches the cache through the parse task, opts the user out and stops the SDK.
    @Test
    public void handedInCallbacksFollowTheAppUntilReleasedOrTheFetchOptsTheUserOut() {
        List<String> calls = new ArrayList<String>();
        ApptimizeSetupTest.setupFresh(context, "app");
        try {
            Releasable first = Apptimize.addLifecycleCallbacks(recorder("a", calls));
            Robolectric.buildActivity(Activity.class).create().start().stop();
            assertEquals(Arrays.asList("a start", "a activityStart", "a activityStop"), calls);
            first.release();
            Apptimize.addLifecycleCallbacks(recorder("b", calls));
            Robolectric.buildActivity(Activity.class).create().start();
            assertEquals(Arrays.asList("a start", "a activityStart", "a activityStop", "b start", "b activityStart"),
                    calls);
            calls.clear();

            // the list sits under the hidden key ""; the listed user's spec is not saved
            new ResponseParseTask(Apptimize.sdk.getConfigManager(),
                    new JSONObject().put("", new JSONArray().put(UserId.get())), null, "h").run();
            assertTrue(Apptimize.configCache.isOptedOut());
            assertFalse(Apptimize.sdk.getComponent().isEnabled());
            assertFalse(Apptimize.sdk.getConfigManager().isConfigLoaded());
            Apptimize.addLifecycleCallbacks(recorder("c", calls));
            Robolectric.buildActivity(Activity.class).create().start().stop();
            assertTrue(calls.isEmpty());
        } finally {
            Apptimize.disable();
        }
    }
}
