package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicInteger;

/** The SDK starts inside an app, its parts are connected and running, and disable() stops them. */
@RunWith(RobolectricTestRunner.class)
public class ApptimizeSetupTest {
    /**
     * Starts the SDK as a fresh process does. No other process of the app hosts the SDK's service here, so
     * binding to it is refused (Robolectric would otherwise connect every bind request to a null binder).
     */
    static void setupFresh(Context context, String appKey) {
        Application app = (Application) context.getApplicationContext();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, ApptimizeService.class));
        Apptimize.sdk = null;
        Apptimize.setup(context, appKey);
    }

    @Test
    public void setupStartsTheComponentsAndDisableStopsThem() {
        Application app = RuntimeEnvironment.getApplication();
        setupFresh(app, "");

        assertNotNull(Apptimize.instance);
        assertNotNull(Apptimize.instance.getEventQueue());
        assertNotNull(SettingsStore.getInstance());
        assertTrue(Apptimize.sdk.getComponent().isEnabled());
        assertFalse(Apptimize.tracking.tracker.isStopped());
        assertFalse(Apptimize.network.isDisabled());
        // the main-process check reads a hidden service name: this process does not host the registry
        assertFalse(Apptimize.flags.handlesLocally());
        assertNotNull(Apptimize.i);
        assertNotNull(Apptimize.core);
        // the lifecycle dispatcher is registered with the application and reaches the SDK's listeners
        assertFalse(Apptimize.activities.listeners.isEmpty());
        CreatedCounter created = new CreatedCounter();
        Apptimize.activities.listeners.add(created);
        Robolectric.buildActivity(Activity.class).create();
        assertEquals(1, created.count.get());

        Apptimize.disable();

        assertFalse(Apptimize.sdk.getComponent().isEnabled());
        assertTrue(Apptimize.tracking.tracker.isStopped());
        assertTrue(Apptimize.network.isDisabled());
        Robolectric.buildActivity(Activity.class).create();
        assertEquals(1, created.count.get());
    }

    static class CreatedCounter implements ActivityLifecycleObserver {
        final AtomicInteger count = new AtomicInteger();

        @Override
        public void onActivityCreated(Activity activity) {
            count.incrementAndGet();
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
        }
    }
}
