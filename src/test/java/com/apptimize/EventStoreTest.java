/*
 * Checks the event store and the event batch. EventStoreHelper must hand back one DatabaseProvider
 * per storage scope, and that provider's event queue must run tasks on the executor it was given.
 * EventBatch collects events: flushTo writes them without emptying the batch, flush writes,
 * commits, closes and empties it, and clear drops them without writing. A batch that is not told
 * to stop flushing must empty itself through the scheduler it was created with.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final SdkContext sdk = new SdkContext(context);

    /**
     * Builds an Event whose payload repeats its id under "n", so written events can be matched to
     * the ids added.
     */
    private static Event event(long id) {
        return new Event(id, new JSONObject().put("n", id));
    }

    @Test
    public void theStoreIsOnePerScopeAndItsHiddenDatabaseNameCannotBeOpened() {
        // One worker thread with an unbounded queue, so the enqueued task runs on that thread; the
        // executor is shut down at the end.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
        DatabaseProvider store = EventStoreHelper.getInstance(context, StorageScope.SECONDARY, executor);
        // Asking again for the same scope and executor must return the identical instance, not a
        // second store.
        assertSame(store, EventStoreHelper.getInstance(context, StorageScope.SECONDARY, executor));
        // the database file name is hidden (""): Context.getDatabasePath("") reads the name's first character
        try {
            store.open();
            fail();
        } catch (StringIndexOutOfBoundsException expected) {
        }
        // the event queue's tasks run on the store's executor without touching the database
        final LinkedBlockingQueue<String> ran = new LinkedBlockingQueue<String>();
        ((ApptimizeComponent) store).getEventQueue().enqueue(new Runnable() {
            @Override
            public void run() {
                // Recording the thread name lets the poll below tell that the task actually ran.
                ran.add(Thread.currentThread().getName());
            }
        });
        try {
            // poll waits up to 5 seconds and returns null if the executor never ran the task.
            assertTrue(ran.poll(5, TimeUnit.SECONDS) != null);
        } catch (InterruptedException e) {
            fail();
        }
        executor.shutdown();
    }

    @Test
    public void aBatchHandsItsEventsToTheWriterAndEmptiesItself() {
        RecordingWriter writer = new RecordingWriter();
        ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
        // The supplier returns the same recording writer each time, so counts add up across
        // flushes.
        EventBatch batch = EventBatch.create(() -> writer, sdk, scheduler);
        // Stopping the timed flush first keeps the scheduler from emptying the batch between the
        // assertions below.
        batch.stopFlushing();
        batch.add(event(1));
        batch.add(event(2));
        assertEquals(2, batch.size());

        // flushTo writes to the given writer but keeps the events: 2 written, size still 2.
        batch.flushTo(writer);
        assertEquals(2, writer.written.size());
        assertEquals(2, batch.size());

        // flush writes the same two again (4 in total), commits and closes once, and empties the
        // batch.
        batch.flush();
        assertEquals(4, writer.written.size());
        assertEquals(1, writer.commits);
        assertEquals(1, writer.closes);
        assertEquals(0, batch.size());

        // Flushing an empty batch must not begin another write: the commit count stays at 1.
        batch.flush();
        assertEquals(1, writer.commits);

        batch.add(event(3));
        batch.clear();
        assertEquals(0, batch.size());
        scheduler.shutdown();
    }

    @Test
    public void aBatchFlushesItselfEveryTwoSeconds() throws Exception {
        RecordingWriter writer = new RecordingWriter();
        ScheduledExecutorService scheduler = new ScheduledThreadPoolExecutor(1);
        EventBatch batch = EventBatch.create(() -> writer, sdk, scheduler);
        batch.add(event(1));
        // The 6-second deadline leaves room for several two-second periods, polled every 100 ms.
        long deadline = System.currentTimeMillis() + 6000;
        while (batch.size() != 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(0, batch.size());
        assertEquals(1, writer.written.size());
        assertEquals(1L, writer.written.get(0).id);
        // Stop the timed flush before shutting the scheduler down.
        batch.stopFlushing();
        scheduler.shutdown();
    }
}
