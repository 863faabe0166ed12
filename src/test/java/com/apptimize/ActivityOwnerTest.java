/*
 * Robolectric drives real activity lifecycles, and a listener records the callback names in order.
 * One test checks that the owner forwards the full sequence while registered with the application
 * and nothing after unregister. The other checks which callbacks are replayed for an activity that
 * was already running when the owner is registered from it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** An activity's lifecycle reaches the listeners that the owner holds. */
@RunWith(RobolectricTestRunner.class)
public class ActivityOwnerTest {
    /**
     * Appends one word per callback, so a test can compare the exact order of calls.
     */
    static class Recording implements ActivityLifecycleObserver {
        final List<String> events = new ArrayList<String>();

        public void onActivityCreated(Activity activity) {
            events.add("created");
        }

        public void onActivityStarted(Activity activity) {
            events.add("started");
        }

        public void onActivityResumed(Activity activity) {
            events.add("resumed");
        }

        public void onActivityPaused(Activity activity) {
            events.add("paused");
        }

        public void onActivityStopped(Activity activity) {
            events.add("stopped");
        }

        public void onActivitySaveInstanceState(Activity activity) {
            events.add("saved");
        }

        public void onActivityDestroyed(Activity activity) {
            events.add("destroyed");
        }
    }

    @Test
    public void lifecycleReachesTheListenersUntilUnregistered() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityOwner owner = new ActivityOwner(app);
        Recording listener = new Recording();
        owner.addListener(listener);
        owner.register(app);

        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        // setup() takes the activity through create, start and resume; this chain adds the other
        // four callbacks, seven in all.
        controller.pause().stop().saveInstanceState(new Bundle()).destroy();
        assertEquals(Arrays.asList("created", "started", "resumed", "paused", "stopped", "saved", "destroyed"),
                listener.events);

        owner.unregister();
        // A second activity after unregister must leave the count at seven.
        Robolectric.buildActivity(Activity.class).setup();
        assertEquals(7, listener.events.size());
    }

    @Test
    public void anActivityAlreadyRunningIsReplayedWhenTheSdkStartsFromIt() {
        Activity running = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityOwner owner = new ActivityOwner(RuntimeEnvironment.getApplication());
        Recording listener = new Recording();
        owner.addListener(listener);

        // The activity is already resumed when the owner is registered from it, and the expected
        // replay is created then resumed, without started.
        owner.register(running);
        // Idling the main looper runs any work posted to the main thread before the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("created", "resumed"), listener.events);
        owner.unregister();
    }
}
