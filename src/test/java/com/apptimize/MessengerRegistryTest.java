/*
 * Tests both ends of the Message traffic between MessengerRegistry and MessengerClient through
 * ApptimizeService, with Robolectric binding the service inside the test process. Each test gets a
 * new registry, and bindService for ApptimizeService is mapped to the binder of a service set up
 * here. Clients connect at once and report binding through a counting Listener. Delivery goes
 * through loopers, so the helper await idles the main looper and TimeSource's looper in a loop
 * until a condition holds. Private registry and client fields are read by reflection.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.os.Process;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** Both ends of the messages between processes, bound through the SDK's service in one process. */
@RunWith(RobolectricTestRunner.class)
public class MessengerRegistryTest {
    /**
     * Counts bind and unbind callbacks and ignores flushes. The counters are atomic because await
     * reads them from its polling loop.
     */
    static class Listener implements TrackerListener {
        final AtomicInteger bound = new AtomicInteger();
        final AtomicInteger unbound = new AtomicInteger();

        public void onFlush() {
        }

        public void onBound() {
            bound.incrementAndGet();
        }

        public void onUnbound() {
            unbound.incrementAndGet();
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private MessengerRegistry registry;

    @Before
    public void bindServiceToANewHost() {
        // A new registry for each test, so a stop in one test does not carry into the next.
        registry = new MessengerRegistry(new Flags(), app, new ServiceSender(), 100, true);
        // Without this, Robolectric would not hand clients a binder. With it, a bind to
        // ApptimizeService reaches a service instance inside this process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                Robolectric.setupService(ApptimizeService.class).onBind(new Intent()));
    }

    /**
     * The listener is set before connect, so callbacks caused by connecting reach it.
     */
    private MessengerClient client(int id, Listener listener) {
        MessengerClient client = new MessengerClient(new Flags(), app, new ServiceSender(), id, null);
        client.setListener(listener);
        client.connect();
        return client;
    }

    /**
     * Tries up to 500 rounds of idling both loopers and sleeping 10 ms, which is about five
     * seconds, before failing the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf(TimeSource.getInstance().getLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        fail("timed out");
    }

    @Test
    public void oneClientAtATimeIsActive() throws Exception {
        final Listener first = new Listener();
        final Listener second = new Listener();
        MessengerClient a = client(1, first);
        final MessengerClient b = client(2, second);

        a.requestFlush();
        // Client a binds first, and b's flush request while a is active leads to b being unbound
        // instead.
        await(() -> first.bound.get() == 1);
        b.requestFlush();
        await(() -> second.unbound.get() == 1);
        assertEquals(0, second.bound.get());

        a.requestStop();
        // After a stops, b's flush is asked again on each round until b is bound, so the test does
        // not depend on when a's stop takes effect.
        await(() -> {
            if (second.bound.get() == 0) {
                b.requestFlush();
            }
            return second.bound.get() == 1;
        });
        // Client a was bound exactly once through the whole exchange.
        assertEquals(1, first.bound.get());
    }

    private Object field(String name) throws Exception {
        Field field = MessengerRegistry.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(registry);
    }

    // Setup's process does not host the registry (its check reads a hidden name): its client binds to the
    // hosting registry, which counts it; disable() has the client ask that registry to shut down.
    @Test
    public void setupsClientJoinsTheHostAndAsksItToShutDownOnDisable() throws Exception {
        Apptimize.sdk = null;
        Apptimize.setup(app, "app");
        // Setup installs a MessengerClient as the tracker, and it is cast here to read its state.
        final MessengerClient client = (MessengerClient) Apptimize.tracker;
        try {
            // The registry records the client by this process's pid.
            await(() -> ((Set<?>) field("activeClients")).contains(Process.myPid()));
        } finally {
            Apptimize.disable();
        }
        // The client is closed as soon as disable returns, while the registry's stopped flag is
        // set only once the shutdown request arrives, hence the wait.
        assertTrue(client.closed);
        await(() -> (Boolean) field("stopped"));
    }

    @Test
    public void aClientRegisteringAfterTheStopIsToldToStop() throws Exception {
        // The registry is stopped before the client connects, so the client starts open and is
        // closed only after it registers and is told to stop.
        registry.stop();
        final MessengerClient client = client(3, new Listener());
        assertFalse(client.closed);
        await(() -> client.closed);
    }

    @Test
    public void changeCarriesItsExperimentUnderAHiddenKey() {
        // every key of the change's bundle is the hidden "", so the arguments, put last, are all the
        // registry can read: it finds no experiment name and cannot compare the values
        Bundle data = new Bundle();
        data.putString("", "experiment");
        data.putSerializable("", new Object[]{"argument"});
        Message change = Message.obtain(null, 2);
        change.setData(data);
        try {
            // Expected to throw NullPointerException, and reaching fail means it did not.
            registry.sendMessage(change);
            fail();
        } catch (NullPointerException expected) {
            // The later putSerializable replaced the string under the same key, so the string is
            // no longer readable.
            assertTrue(data.getString("") == null);
        }
    }

    // With the service refused, setup's client gives each send up and goes on to the next; a change check
    // for an experiment this process has not registered is let go.
    @Test
    public void setupsClientWithoutTheServiceMovesOnAndLetsAnUnknownExperimentsCheckGo() throws Exception {
        ApptimizeSetupTest.setupFresh(app, "app");
        MessengerClient client = (MessengerClient) Apptimize.tracker;
        try {
            client.requestFlush();
            CountDownLatch next = new CountDownLatch(1);
            // Submitting a latch countdown to the client's private executor and awaiting it shows
            // the executor still takes and runs work after the flush.
            Field executor = MessengerClient.class.getDeclaredField("executor");
            executor.setAccessible(true);
            ((Executor) executor.get(client)).execute(next::countDown);
            assertTrue(next.await(5, TimeUnit.SECONDS));

            Bundle data = new Bundle();
            data.putString("", "unregistered");
            Message check = Message.obtain(null, 2);
            check.setData(data);
            // Passes as long as scheduling the check throws nothing.
            client.scheduleCheck(check);
        } finally {
            Apptimize.disable();
        }
    }
}
