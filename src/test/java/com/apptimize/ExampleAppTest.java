package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The README's example: an app's activity starts the SDK, uses a few of its parts and prints what came back. */
@RunWith(RobolectricTestRunner.class)
public class ExampleAppTest {
    public static class ExampleActivity extends Activity {
        final Map<String, Object> results = new LinkedHashMap<>();
        Releasable callbacks;

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            Apptimize.setup(this, "example-app-key");

            // keep a setting and read it back
            SettingsStore.getInstance().putString(this, "greeting", "hello");
            results.put("setting", SettingsStore.getInstance().getString(this, "greeting", null));

            // hand in lifecycle callbacks: they hear that the SDK has started, then this activity's start
            final List<String> heard = new ArrayList<>();
            callbacks = Apptimize.addLifecycleCallbacks(new ActivityCallbacks() {
                @Override
                public void onStart() {
                    heard.add("sdk started");
                }

                @Override
                public void onActivityStart(Activity activity) {
                    heard.add(activity.getClass().getSimpleName() + " started");
                }

                @Override
                public void onActivityStop(Activity activity) {
                    heard.add(activity.getClass().getSimpleName() + " stopped");
                }
            });
            results.put("callbacks heard", heard);

            // track an event through the tracker that setup started
            KeyedQuery event = new KeyedQuery(new QueryContext(RecordKind.ATTRIBUTES_UPDATE))
                    .setTime(System.currentTimeMillis());
            Apptimize.tracking.tracker.track(event, DispatchMode.QUEUED);
            // the tracker takes the event on its own thread: read the sequence it gave once it has taken it
            FutureTask<Long> sequence = new FutureTask<>(event::getSequence);
            Apptimize.tracking.executor.execute(sequence);
            try {
                results.put("event sequence", sequence.get(10, TimeUnit.SECONDS));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }

            // checksums do not depend on the order of a list
            results.put("same checksum", CryptoUtil.checksumObject(Arrays.asList(1, 2, 3))
                    == CryptoUtil.checksumObject(Arrays.asList(3, 2, 1)));
        }

        @Override
        protected void onResume() {
            super.onResume();
            callbacks.release(); // the callbacks have heard this activity start: hand them back
        }
    }

    @Test
    public void runsTheExample() {
        Apptimize.sdk = null; // a fresh process: setup has not run yet
        // no other process of the app hosts the SDK's service here: binding to it is refused
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ApptimizeService.class));
        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        controller.pause().stop(); // the callbacks were released on resume: they do not hear this stop
        ExampleActivity activity = controller.get();
        for (Map.Entry<String, Object> result : activity.results.entrySet()) {
            System.out.println("example: " + result.getKey() + " = " + result.getValue());
        }
        assertEquals("hello", activity.results.get("setting"));
        assertEquals(Arrays.asList("sdk started", "ExampleActivity started"), activity.results.get("callbacks heard"));
        assertEquals(1L, activity.results.get("event sequence"));
        assertEquals(true, activity.results.get("same checksum"));
        Apptimize.disable();
    }
}
