package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/** The README's example: an app's activity starts the SDK, uses a few of its jobs and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {
    public static class ExampleActivity extends Activity {
        final Map<String, Object> results = new LinkedHashMap<>();

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            Apptimize.setup(this, "example-app-key");

            // keep a setting and read it back
            SettingsStore.getInstance().putString(this, "greeting", "hello");
            results.put("setting", SettingsStore.getInstance().getString(this, "greeting", null));

            // parse a targeting condition and evaluate it for this user (its keys are hidden: nothing is known)
            Map<String, Object> attributes = new HashMap<>();
            attributes.put("age", 30);
            Range user = new Range("example-app-key", UserId.current(), "model", attributes, "main", "1.0", 1);
            results.put("condition", TargetingCondition.fromJson(new JSONObject(), null).evaluate(user));

            // track an event through the tracker that setup started
            KeyedQuery event = new KeyedQuery(new QueryContext(RecordKind.ATTRIBUTES_UPDATE))
                    .setTime(System.currentTimeMillis());
            Apptimize.tracking.tracker.track(event, DispatchMode.QUEUED);
            results.put("event sequence", event.getSequence());

            // checksums do not depend on the order of a list
            results.put("same checksum", CryptoUtil.checksumObject(Arrays.asList(1, 2, 3))
                    == CryptoUtil.checksumObject(Arrays.asList(3, 2, 1)));
        }
    }

    @Test
    public void runsTheExample() {
        Apptimize.sdk = null; // a fresh process: setup has not run yet
        // no other process of the app hosts the SDK's service here: binding to it is refused
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ApptimizeService.class));
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        for (Map.Entry<String, Object> result : activity.results.entrySet()) {
            System.out.println("example: " + result.getKey() + " = " + result.getValue());
        }
        assertEquals("hello", activity.results.get("setting"));
        assertNull(activity.results.get("condition"));
        assertEquals(true, activity.results.get("same checksum"));
        Apptimize.disable();
    }
}
