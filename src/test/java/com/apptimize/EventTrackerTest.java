/*
 * Tests the tracker that a TrackingManager builds, over a store whose writer is a RecordingWriter
 * and whose stored state is empty. A direct executor runs the tracker's work on the calling
 * thread, so each test can assert right after track. The tests cover sequence numbers and
 * timestamp adjustment, dropping a metric that follows a metric, the 1000-event cap, user-id
 * events, a time-range event for a timestamp that goes back, holding events until filters are set,
 * and an upload against MockWebServer. The last test puts an in-memory store into
 * EventStoreHelper's private instances map by reflection, so the tracker that setup starts uses it
 * through a refused and an accepted upload.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final RecordingWriter writer = new RecordingWriter();
    /**
     * Runs each task inline on the caller, so whatever track does has already happened when it
     * returns.
     */
    private final Executor direct = Runnable::run;

    // the tracker's store: what it writes goes to the recording writer; nothing was stored before
    private final TrackingManager.StorageProvider storage = () -> new Storage() {
        @Override
        public EventWriter beginWrite() {
            // Every write gets the same recording writer, so its lists and counters add up over a
            // whole test.
            return writer;
        }

        @Override
        public StoredState getState() {
            return new StoredState(null);
        }
    };

    /**
     * Each test builds its own manager, so sequence numbers and queued counts start over.
     */
    private TrackingManager manager(String endpoint) {
        return new TrackingManager(new SdkContext(context), storage, direct, endpoint);
    }

    /**
     * Only the kind and the time are set; the tracker assigns the sequence and the final timestamp
     * when it takes the record.
     */
    private static KeyedQuery record(RecordKind kind, long time) {
        return new KeyedQuery(new QueryContext(kind)).setTime(time);
    }

    @Test
    public void eventsGetIncreasingSequencesAndStrictlyIncreasingTimestamps() {
        TrackingManager manager = manager("");
        KeyedQuery first = record(RecordKind.ATTRIBUTES_UPDATE, 10_000);
        KeyedQuery sameTime = record(RecordKind.ATTRIBUTES_UPDATE, 10_000);
        KeyedQuery earlier = record(RecordKind.ATTRIBUTES_UPDATE, 9_000);
        KeyedQuery later = record(RecordKind.ATTRIBUTES_UPDATE, 20_000);
        for (KeyedQuery record : new KeyedQuery[] {first, sameTime, earlier, later}) {
            manager.tracker.track(record, DispatchMode.QUEUED);
        }
        assertEquals(1, first.getSequence());
        assertEquals(4, later.getSequence());
        assertEquals(10_000, first.getTimestamp());
        // Worked through: first keeps 10_000. sameTime equals it and becomes 10_001. earlier
        // (9_000) is not past the last stamp and becomes 10_002. later (20_000) is already past it
        // and is kept. Sequences run 1 to 4.
        assertEquals(10_001, sameTime.getTimestamp());
        assertEquals(10_002, earlier.getTimestamp());
        assertEquals(20_000, later.getTimestamp());
        assertEquals(4, manager.getQueuedCount());
    }

    @Test
    public void aMetricRightAfterAMetricIsDropped() {
        TrackingManager manager = manager("");
        KeyedQuery metric1 = record(RecordKind.METRIC, 1_000);
        KeyedQuery metric2 = record(RecordKind.METRIC, 2_000);
        KeyedQuery other = record(RecordKind.ATTRIBUTES_UPDATE, 3_000);
        KeyedQuery metric3 = record(RecordKind.METRIC, 4_000);
        for (KeyedQuery record : new KeyedQuery[] {metric1, metric2, other, metric3}) {
            manager.tracker.track(record, DispatchMode.QUEUED);
        }
        assertEquals(1, metric1.getSequence());
        // metric2 comes straight after metric1, so it gets sequence 0 and is not queued. other
        // breaks the run and takes 2, so metric3 is accepted with 3.
        assertEquals(0, metric2.getSequence());
        assertEquals(2, other.getSequence());
        assertEquals(3, metric3.getSequence());
    }

    @Test
    public void theThousandEventCapEnqueuesOneSizeEventAndThenRefuses() {
        TrackingManager manager = manager("");
        KeyedQuery last = null;
        for (int i = 1; i <= 1000; i++) {
            last = record(RecordKind.ATTRIBUTES_UPDATE, i);
            manager.tracker.track(last, DispatchMode.QUEUED);
        }
        // 999 events fit with room for one more; the 1000th is refused and a size event takes its place
        assertEquals(1000, manager.getQueuedCount());
        // Sequence 0 marks the 1000th record as refused.
        assertEquals(0, last.getSequence());
        // Once the cap is reached, neither another record nor a user-id change adds to the queue.
        manager.tracker.track(record(RecordKind.ATTRIBUTES_UPDATE, 5_000), DispatchMode.QUEUED);
        manager.tracker.setUserId("someone");
        assertEquals(1000, manager.getQueuedCount());
    }

    @Test
    public void aNewUserIdEnqueuesTheNameAndUserChangeEvents() {
        TrackingManager manager = manager("");
        manager.tracker.setUserId("u1");
        // A new user id queues two events. Repeating the same id adds none, a different id adds
        // two more, and after stop nothing is added.
        assertEquals(2, manager.getQueuedCount());
        manager.tracker.setUserId("u1");
        assertEquals(2, manager.getQueuedCount());
        manager.tracker.setUserId("u2");
        assertEquals(4, manager.getQueuedCount());
        manager.tracker.stop();
        manager.tracker.setUserId("u3");
        assertEquals(4, manager.getQueuedCount());
    }

    @Test
    public void anOldTimestampRecordsATimeRange() {
        TrackingManager manager = manager("");
        KeyedQuery recent = record(RecordKind.ATTRIBUTES_UPDATE, 200_000);
        KeyedQuery old = record(RecordKind.ATTRIBUTES_UPDATE, 100_000);
        manager.tracker.track(recent, DispatchMode.QUEUED);
        manager.tracker.track(old, DispatchMode.QUEUED);
        // the range event takes sequence 2 and the old time; the old event follows it
        assertEquals(3, manager.getQueuedCount());
        // The old record is stamped one past its own time (100_001), not one past the recent
        // 200_000.
        assertEquals(3, old.getSequence());
        assertEquals(100_001, old.getTimestamp());
    }

    @Test
    public void heldEventsAreReleasedWhenTheyPassTheFilters() {
        TrackingManager manager = manager("");
        Metric wanted = new Metric("wanted");
        // After this call the records tracked below are held instead of queued, as the zero count
        // shows.
        manager.tracker.flushPending();
        KeyedQuery kept = record(RecordKind.METRIC, 1_000).setMetric(wanted);
        KeyedQuery plain = record(RecordKind.ATTRIBUTES_UPDATE, 2_000);
        KeyedQuery dropped = record(RecordKind.METRIC, 3_000).setMetric(new Metric("other"));
        for (KeyedQuery record : new KeyedQuery[] {kept, plain, dropped}) {
            manager.tracker.track(record, DispatchMode.QUEUED);
        }
        assertEquals(0, manager.getQueuedCount());
        // a filter made from the same key matches the held metric
        manager.tracker.setFilters(Collections.singleton(new Metric("wanted")));
        // Setting the filters releases the held records in order: the matching metric gets 1 and
        // the plain record 2, while the metric with another key never gets a sequence.
        assertEquals(1, kept.getSequence());
        assertEquals(2, plain.getSequence());
        assertEquals(0, dropped.getSequence());
        assertEquals(2, manager.getQueuedCount());
    }

    @Test
    public void anUploadedBatchIsRemovedFromTheStoreAndABatchEventIsKept() throws Exception {
        MockWebServer server = new MockWebServer();
        // One 200 response is queued, so the single upload succeeds.
        server.enqueue(new MockResponse().setResponseCode(200));
        server.start();
        try {
            TrackingManager manager = manager(server.url("/events").toString());
            KeyedQuery record = record(RecordKind.ATTRIBUTES_UPDATE, 1_000);
            // IMMEDIATE starts an upload; takeRequest below blocks until the server has the
            // request.
            manager.tracker.track(record, DispatchMode.IMMEDIATE);

            RecordedRequest request = server.takeRequest();
            assertEquals("POST", request.getMethod());
            // The body is a JSON array holding just the one tracked record.
            assertEquals(1, new JSONArray(request.getBody().readUtf8()).length());
            // handleBatch: the sent batch is removed from the store, then the events still queued
            // (the batch event) replace their stored copies, in one committed write
            assertEquals(2, writer.removed.size());
            // The first removal carries exactly the one uploaded event.
            assertEquals(1, writer.removed.get(0).size());
            assertEquals(1, writer.written.size());
            JSONObject batchEvent = writer.written.get(0).toJson();
            // every payload key is hidden (""): what is kept under it is the last value put, the event's id
            assertEquals(1, batchEvent.length());
            assertEquals(writer.written.get(0).id, batchEvent.getLong(""));
            assertEquals(1, writer.commits);
            assertEquals(1, writer.closes);
            // The batch event stays queued after the upload.
            assertEquals(1, manager.getQueuedCount());
            assertTrue(server.getRequestCount() == 1);
        } finally {
            server.shutdown();
        }
    }

    // A store that opens, kept in memory by the events' ids; what an earlier launch stored is read at start.
    static class MemoryStore implements TrackingManager.StorageProvider, ApptimizeComponent {
        /**
         * A concurrent map, because the tracker that setup starts writes from its own thread while
         * the test polls.
         */
        final Map<Long, JSONObject> events = new ConcurrentHashMap<>();

        private final EventWriter writer = new RecordingWriter() {
            @Override
            public void writeEvents(List<Event> written) {
                for (Event event : written) {
                    // Keyed by id, so writing an event again replaces its earlier copy.
                    events.put(event.id, event.toJson());
                }
            }

            @Override
            public void write(List<JSONObject> removed) {
                for (JSONObject event : removed) {
                    // Removal finds each entry by the id taken from its JSON.
                    events.remove(Event.extractId(event));
                }
            }

            @Override
            public int getCount() {
                return events.size();
            }
        };

        @Override
        public Storage open() {
            // Opening gives the same Storage view over the shared map as getConfig.
            return getConfig();
        }

        @Override
        public Storage getConfig() {
            return new Storage() {
                @Override
                public EventWriter beginWrite() {
                    return writer;
                }

                @Override
                public StoredState getState() {
                    return new StoredState(null) {
                        @Override
                        public List<JSONObject> readEvents() {
                            // A copy of the current values, so later writes don't change a list
                            // already handed out; the order is the map's, not insertion order.
                            return new ArrayList<>(events.values());
                        }

                        @Override
                        public int getEventCount() {
                            return events.size();
                        }
                    };
                }
            };
        }

        @Override
        public void start() {
        }

        @Override
        public EventWriter getEventQueue() {
            // The event queue is the same writer, so queued and stored events land in one map.
            return writer;
        }
    }

    /**
     * Polls up to 200 times, 50 ms apart (about 10 seconds), then asserts once more so that a
     * timeout fails the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.call());
    }

    // The tracker that setup starts, on a store that opens: the events are stored before any upload succeeds,
    // go (with what an earlier launch stored) until the server takes them, and then only the batch event and
    // what was tracked during the upload stay. Every payload key is hidden (""): an event's id is its uptime.
    @Test
    @SuppressWarnings("unchecked")
    public void setupsTrackerKeepsTheEventsInTheStoreUntilTheServerHasThem() throws Exception {
        final MemoryStore store = new MemoryStore();
        // An entry with id 99 stands for what an earlier launch stored, so it is read when setup
        // starts.
        store.events.put(99L, new JSONObject().put("", 99L));
        Field field = EventStoreHelper.class.getDeclaredField("instances");
        field.setAccessible(true);
        Map<StorageScope, DatabaseProvider> instances = (Map<StorageScope, DatabaseProvider>) field.get(null);
        // Placing the store in the PRIMARY slot makes setup use it; finally removes it again so
        // other tests are not affected.
        instances.put(StorageScope.PRIMARY, store);
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(503));
        // The first upload is refused with 503. The second is accepted, but its headers come 500
        // ms late, which keeps it in flight while the next record is tracked.
        server.enqueue(new MockResponse().setResponseCode(200).setHeadersDelay(500, TimeUnit.MILLISECONDS));
        server.start();
        Apptimize.eventsEndpoint = server.url("/events").toString();
        try {
            ApptimizeSetupTest.setupFresh(context, "app");
            final EventTracker tracker = Apptimize.tracking.tracker;
            tracker.track(record(RecordKind.ATTRIBUTES_UPDATE, 1_000).setUptime(11), DispatchMode.QUEUED);
            tracker.track(record(RecordKind.ATTRIBUTES_UPDATE, 2_000).setUptime(12), DispatchMode.QUEUED);
            // Wait until both tracked records are stored next to 99, before any upload has
            // succeeded.
            await(() -> store.events.keySet().equals(new HashSet<>(Arrays.asList(99L, 11L, 12L))));

            tracker.flush();
            JSONArray refused = new JSONArray(server.takeRequest().getBody().readUtf8());
            // The refused request carries the stored events in the order 99, 11, 12.
            assertEquals(Arrays.asList(99L, 11L, 12L), Arrays.asList(refused.getJSONObject(0).getLong(""),
                    refused.getJSONObject(1).getLong(""), refused.getJSONObject(2).getLong("")));
            // After the refusal, keep flushing until the server has received a second request.
            await(() -> {
                tracker.flush();
                return server.getRequestCount() == 2;
            });
            // The retry sends the same three events.
            assertEquals(3, new JSONArray(server.takeRequest().getBody().readUtf8()).length());
            tracker.track(record(RecordKind.ATTRIBUTES_UPDATE, 3_000).setUptime(13), DispatchMode.QUEUED);
            // The store ends with two entries, 13 among them, and 99 is gone.
            await(() -> store.events.size() == 2 && store.events.containsKey(13L)
                    && !store.events.containsKey(99L));
        } finally {
            // Disabling the SDK and resetting the endpoint restore the static state for later
            // tests.
            Apptimize.disable();
            Apptimize.eventsEndpoint = "";
            instances.remove(StorageScope.PRIMARY);
            server.shutdown();
        }
    }
}
