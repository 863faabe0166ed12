/*
 * Queues analytics events for upload, making every state change on the manager's executor. Public
 * calls such as track, setUserId, flush and processResponse only post task objects, which call
 * back through the static accessors at the end. Each queued event gets the current user id, a
 * strictly increasing timestamp and a sequence number before reaching the uploader. Sent plus held
 * events are capped at 1000, marked once by a size event. While flushing is set, events wait in
 * pendingEvents until applyFilters releases them. After an upload, handleBatch persists the batch,
 * recounts and records a batch event.
 */
package com.apptimize;

import android.os.Handler;
import android.os.StrictMode;

import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

class EventTracker implements EventTracking {
    /**
     * Filled once by the static initializer and read by index: log messages, plus the header name
     * and date pattern used in buildBatchEvent.
     */
    private static final String[] strings;
    final TrackingManager outer;
    private final Tracker2 self;

    /**
     * Set when the last handled event was a metric; a metric arriving while it is set is dropped
     * before it can reset the flag, so in a run of consecutive metrics only the first gets
     * through.
     */
    private boolean throttled;

    /**
     * Highest timestamp handed out so far; assignTimestamp keeps timestamps strictly increasing
     * from it, and recordTimeRange can move it backwards.
     */
    private long lastTimestamp;
    /**
     * Last sequence number used; sendEvent gives the next event this value plus one.
     */
    private long sequence;
    /**
     * Events already given to the uploader, restored from storage and recounted after each batch;
     * together with pendingEvents it drives the 1000-event cap in canAddEvent.
     */
    private int sentCount;
    /**
     * Set once the size event has been queued; from then on canAddEvent refuses everything until
     * handleBatch finds nothing queued.
     */
    private boolean limitReached;

    private String userId;
    /**
     * Last id requested through changeUserId; when a change could not be queued it differs from
     * userId, and handleBatch retries it.
     */
    private String pendingUserId;

    /**
     * Holds the latch of the flush in progress, or null; flush installs one only into an empty
     * slot and releaseFlush empties it.
     */
    private AtomicReference<CountDownLatch> flushLatch;
    /**
     * Volatile because handleEvent, changeUserId and recordTimeRange read it on the executor
     * without the lock that stop and isStopped take.
     */
    private volatile boolean stopped;

    private boolean flushing;
    /**
     * Events held while flushing; they already carry a user id and timestamp but get their
     * sequence number only when applyFilters sends them.
     */
    private List<EventRecord<?,?>> pendingEvents;

    /**
     * Attribute map of the last handled event, compared against the next event in checkAttributes.
     */
    private Map<String,Object> attributes;

    /**
     * Created lazily by ensureThread, and only when TrackingManager.useHandlerThread is set.
     */
    private Handler handler;

    static {
        // Decodes the string table.
        String[] decoded = new String[8];
        int index = 0;
        String source = "";
        int step = -1;
        // Each outer pass produces one entry: step selects the slot for the finished string and
        // the next source, starting with slot 0 at step -1 and ending after the step 6 pass fills
        // slot 7.
        next:
        while (true) {
            int current = step;
            char[] buffer = source.toCharArray();
            int limit = buffer.length;
            int position = 0;
            boolean decodeNext = limit == 1;
            while (true) {
                if (decodeNext) {
                    int at = position;
                    while (true) {
                        char ch = buffer[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 49;
                                break;
                            case 1:
                                key = 106;
                                break;
                            case 2:
                                key = 118;
                                break;
                            case 3:
                                key = 43;
                                break;
                            default:
                                key = 35;
                                break;
                        }
                        buffer[at] = (char) (ch ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        at = limit;
                    }
                    decodeNext = false;
                    continue;
                }
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            source = "";
                            step = 1;
                            continue next;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            source = "";
                            step = 2;
                            continue next;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            source = "";
                            step = 3;
                            continue next;
                        case 3:
                            decoded[index] = value;
                            index = 5;
                            source = "";
                            step = 4;
                            continue next;
                        case 4:
                            decoded[index] = value;
                            index = 6;
                            source = "";
                            step = 5;
                            continue next;
                        case 5:
                            decoded[index] = value;
                            index = 7;
                            source = "";
                            step = 6;
                            continue next;
                        case 6:
                            decoded[index] = value;
                            break next;
                        default:
                            decoded[index] = value;
                            index = 1;
                            source = "";
                            step = 0;
                            continue next;
                    }
                }
                decodeNext = true;
            }
        }
        strings = decoded;
    }

    EventTracker(TrackingManager manager) {
        this.outer = manager;
        this.self = this;
        this.stopped = false;
        this.lastTimestamp = 0L;
        this.sequence = 0L;
        this.sentCount = 0;
        this.limitReached = false;
        this.userId = null;
        // Starting both ids equal means handleBatch sees no pending user change until setUserId is
        // called.
        this.pendingUserId = this.userId;
        this.flushLatch = new AtomicReference<>(null);
        this.throttled = false;
        this.flushing = false;
        this.pendingEvents = new ArrayList<>();
        // Posts the init task only when the SDK environment is active; otherwise nothing is posted
        // here.
        initialize();
        this.handler = null;
    }

    /**
     * Only the first call stops the uploader; later calls do nothing, and afterwards the methods
     * that queue events return early.
     */
    @Override
    public synchronized void stop() {
        if (!this.stopped) {
            this.stopped = true;
            this.outer.uploader.stop();
        }
    }

    @Override
    public synchronized boolean isStopped() {
        return this.stopped;
    }

    /**
     * Allows one flush at a time: a new latch is installed only if the slot is empty, and a call
     * made while a flush is held is dropped. releaseFlush clears the slot and counts the latch
     * down.
     */
    @Override
    public void flush() {
        CountDownLatch latch = new CountDownLatch(1);
        if (this.flushLatch.compareAndSet(null, latch)) {
            this.outer.executor.execute(new FlushTask(this, latch));
        }
    }

    @Override
    public void releaseFlush() {
        CountDownLatch latch = this.flushLatch.getAndSet(null);
        if (latch != null) {
            latch.countDown();
        }
    }

    /**
     * setUserId, track and processResponse return at once; their work happens later in the task
     * posted to the manager's executor.
     */
    @Override
    public void setUserId(String id) {
        this.outer.executor.execute(new UserIdTask(this, id));
    }

    @Override
    public void track(EventRecord<?, ?> pEvent, DispatchMode reason) {
        this.outer.executor.execute(new TrackTask(this, pEvent, reason));
    }

    @Override
    public void processResponse(List<JSONObject> events, HttpURLConnection response) {
        this.outer.executor.execute(new ResponseTask(this, events, response));
    }

    private void initialize() {
        if (this.outer.sdk.getEnvironment().isActive()) {
            this.outer.executor.execute(new InitTask(this));
        }
    }

    /**
     * With handler threads enabled, starts a TrackerThread and its Handler on first use, then
     * posts a sync task and blocks on its latch. An interrupt ends the wait early and is
     * swallowed.
     */
    private void ensureThread() {
        if (!TrackingManager.useHandlerThread) {
            return;
        }
        if (this.handler == null) {
            TrackerThread handlerThread = new TrackerThread(this);
            handlerThread.start();
            this.handler = new Handler(handlerThread.getTrackerLooper());
        }
        CountDownLatch latch = new CountDownLatch(1);
        this.handler.post(new HandlerSyncTask(this, latch));
        try {
            latch.await();
        } catch (InterruptedException unused) {
        }
    }

    /**
     * Restores state from storage under a StrictMode policy that permits disk writes, and restores
     * the previous policy afterwards. Stored events are handed to the uploader and the state is
     * committed before the JSON is applied. A null JSON leaves the counters unchanged, and a
     * JSONException is logged, not thrown, with the state still closed.
     */
    private void loadCachedState() {
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            StoredState state = this.outer.storage.open().getState();
            try {
                JSONObject json = state.readJson();
                int count = state.getEventCount();
                this.outer.uploader.addStored(state.readEvents());
                state.commit();
                if (json != null) {
                    this.sequence = Flags.getSequence(json);
                    this.lastTimestamp = Flags.getTimestamp(json);
                    this.attributes = Collections.unmodifiableMap(new HashMap<>(Flags.getAttributes(json)));
                    // sentCount takes the stored event count read before those events were handed
                    // to the uploader.
                    this.sentCount = count;
                    this.userId = Flags.getUserId(json);
                    this.pendingUserId = this.userId;
                }
            } catch (JSONException e) {
                Logger.logError(TrackingManager.TAG, strings[0], e);
            } finally {
                state.close();
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    private void changeUserId(String userId) {
        if (this.stopped) {
            return;
        }
        // Recorded before the capacity check, so a change refused by the cap leaves userId old and
        // pendingUserId new, and handleBatch retries it.
        this.pendingUserId = userId;
        if (UserId.equal(this.userId, userId)) {
            return;
        }
        // Room for two events is reserved because a change always queues a pair. For old id "a"
        // and new id "b", the name event carries name "b" but user id "a", since enqueue stamps it
        // before userId changes. The change event then carries user id "b" and previous id "a".
        if (canAddEvent(2)) {
            NameQueryBuilder nqb = NameQueryFactory.create();
            nqb.setName(userId);
            TrackingManager.stamp(this.outer, nqb);
            enqueue(nqb);
            String oldUserId = this.userId;
            this.userId = userId;
            UserChangeBuilder uqb = UserChangeFactory.create();
            uqb.setPreviousUserId(oldUserId);
            TrackingManager.stamp(this.outer, uqb);
            enqueue(uqb);
        }
    }

    private void handleEvent(EventRecord<?, ?> event, DispatchMode buildLocation) {
        this.outer.sdk.getEnvironment().checkThread();
        if (this.stopped) {
            return;
        }
        // Attributes are checked before the throttle test, so the stored map is updated even for a
        // metric that is then dropped.
        checkAttributes(event);
        boolean isMetric = event.getType() == RecordKind.METRIC;
        if (isMetric && this.throttled) {
            Logger.logDebug(TrackingManager.TAG, strings[1]);
            return;
        }
        // Set before the capacity check, so a metric refused by the cap still throttles the next
        // metric.
        this.throttled = isMetric;
        if (canAddEvent(2)) {
            // Must run before enqueue, because recordTimeRange can lower lastTimestamp, and that
            // affects the timestamp this event receives.
            maybeRecordRange(event);
            enqueue(event);
            // Only IMMEDIATE dispatch asks the uploader to schedule now; other modes just queue.
            if (buildLocation == DispatchMode.IMMEDIATE) {
                this.outer.uploader.schedule();
            }
        }
    }

    private void enqueue(EventRecord<?, ?> event) {
        // User id and timestamp are fixed at queue time even for held events, so they reflect the
        // moment of tracking rather than of release.
        event.setUserId(this.userId);
        assignTimestamp(event);
        if (this.flushing) {
            this.pendingEvents.add(event);
            if (!Flags.enabled) {
                return;
            }
        }
        sendEvent(event);
    }

    private void sendEvent(EventRecord<?, ?> event) {
        // Sequence numbers grow by one per sent event: with sequence 41 the event gets 42 and the
        // counter becomes 42.
        event.setSequence(this.sequence + 1);
        this.sequence++;
        this.outer.uploader.add(event.toPayload());
        this.sentCount++;
    }

    private void checkAttributes(EventRecord<?, ?> event) {
        this.outer.sdk.getEnvironment().checkThread();
        Map newAttributes = event.getAttributes();
        // Nothing is logged for the first event, since the stored map is still null, or for
        // ATTRIBUTES_UPDATE events; the stored map is replaced either way.
        if (this.attributes != null && !ValueComparator.mapsEqual(newAttributes, this.attributes)
                && event.getType() != RecordKind.ATTRIBUTES_UPDATE) {
            Logger.logInfo(TrackingManager.TAG, strings[7]);
        }
        this.attributes = newAttributes;
    }

    /**
     * Counts sent plus held events. With 997 sent, 1 held and 2 new, the total of 1000 fits. With
     * 998 sent, 1001 exceeds the cap, so a size event with size 999 is queued directly through
     * enqueue, bypassing the cap, and limitReached is set. Every later call returns false until
     * handleBatch clears the flag.
     */
    private boolean canAddEvent(int newEvents) {
        int queued = this.sentCount + this.pendingEvents.size();
        if (!this.limitReached && queued + newEvents <= 1000) {
            return true;
        }
        if (this.limitReached) {
            return false;
        }
        SizeQueryBuilder sqb = SizeQueryFactory.create();
        TrackingManager.stamp(this.outer, sqb);
        sqb.setSize(queued);
        enqueue(sqb);
        this.limitReached = true;
        return false;
    }

    private void maybeRecordRange(EventRecord<?, ?> event) {
        // Triggers when the event's time is at least 60000 below lastTimestamp. For example, with
        // lastTimestamp 100000 an event at 40000 qualifies (40000 <= 40000), and one at 40001 does
        // not.
        if (event.getTime() <= this.lastTimestamp - 60000) {
            recordTimeRange(event.getTime(), event.getUptime());
        }
    }

    /**
     * A time later than lastTimestamp is used as is; otherwise the event gets lastTimestamp plus
     * one. For example, with lastTimestamp 500 an event at 480 is stamped 501 and lastTimestamp
     * becomes 501.
     */
    private void assignTimestamp(EventRecord<?, ?> event) {
        if (event.getTime() > this.lastTimestamp) {
            event.setTimestamp(event.getTime());
            this.lastTimestamp = event.getTime();
            if (!Flags.enabled) {
                return;
            }
        }
        event.setTimestamp(this.lastTimestamp + 1);
        this.lastTimestamp++;
    }

    private void recordTimeRange(long time, long uptime) {
        if (this.stopped) {
            return;
        }
        TimeRangeBuilder range = TimeRangeFactory.create();
        TrackingManager.stamp(this.outer, range);
        range.setTime(time);
        range.setUptime(uptime);
        range.setStartTime(this.outer.startTime);
        // With lastTimestamp 100000 and time 40000, the range runs from 100001 to 40000, and
        // lastTimestamp drops to 39999. Timestamps assigned afterwards can then fall near the late
        // event's own time instead of after 100000.
        long rangeStart = this.lastTimestamp + 1L;
        this.lastTimestamp = time - 1L;
        range.setRangeStart(rangeStart).setRangeEnd(time);
        enqueue(range);
    }

    /**
     * Runs on the executor thread, which checkThread enforces, and ignores an empty list. It
     * writes the batch to storage and recounts what is queued. When nothing is queued it clears
     * the cap flag. It then queues a batch event if there is room, applies any pending user
     * change, syncs the uploader with the writer and commits.
     */
    public void handleBatch(List<JSONObject> list, HttpURLConnection urlConnection) {
        boolean flag = Flags.enabled;
        this.outer.sdk.getEnvironment().checkThread();
        if (list.size() == 0) {
            return;
        }
        // Kept so that a failed write puts the cap flag back, undoing the clearing below.
        boolean wasLimitReached = this.limitReached;
        StrictMode.ThreadPolicy policy = StrictMode.allowThreadDiskWrites();
        try {
            boolean complete = false;
            Storage session = this.outer.storage.open();
            // The uploader's monitor is held across the write, the recount, the sync and the
            // commit.
            synchronized (this.outer.uploader) {
                EventWriter sequencer = session.beginWrite();
                try {
                    sequencer.write(list);
                    // Events still in the written batch plus those the uploader holds; a value of
                    // 0 is the only way limitReached is cleared.
                    this.sentCount = sequencer.getCount() + this.outer.uploader.pendingCount();
                    if (this.sentCount == 0) {
                        this.limitReached = false;
                    }
                    if (canAddEvent(1)) {
                        enqueue(buildBatchEvent(list, urlConnection));
                    }
                    if (!UserId.equal(this.pendingUserId, this.userId)) {
                        changeUserId(this.pendingUserId);
                    }
                    this.outer.uploader.sync(sequencer);
                    sequencer.commit();
                    complete = true;
                } finally {
                    sequencer.close();
                    if (complete) {
                        this.outer.uploader.onBatchComplete();
                        if (flag) {
                            this.limitReached = wasLimitReached;
                        }
                    } else {
                        this.limitReached = wasLimitReached;
                    }
                    // sentCount is always reset from the manager's queued count at the end, on
                    // success and on failure.
                    this.sentCount = this.outer.getQueuedCount();
                }
            }
        } finally {
            StrictMode.setThreadPolicy(policy);
        }
    }

    private EventRecord<?, ?> buildBatchEvent(List<JSONObject> payloads, HttpURLConnection urlConnection) {
        this.outer.sdk.getEnvironment().checkThread();
        long firstTime = -1;
        long lastTime = -1;
        try {
            // Sequence numbers come from the first and last payloads, which exist because
            // handleBatch returns on an empty list; if either read fails, the values stay -1 and
            // the error is logged.
            firstTime = Flags.getSequence(payloads.get(0));
            lastTime = Flags.getSequence(payloads.get(payloads.size() - 1));
        } catch (JSONException jSONException) {
            Logger.logError(TrackingManager.TAG, strings[5], jSONException);
        }
        long serverTime = -1;
        // serverTime stays -1 when the header is missing or cannot be parsed with the pattern in
        // strings[3]; the parse failure is logged together with the header text.
        String dateString = urlConnection.getHeaderField(strings[4]);
        if (dateString != null) {
            try {
                serverTime = new SimpleDateFormat(strings[3]).parse(dateString).getTime();
            } catch (ParseException parseEx) {
                Logger.logWarning(TrackingManager.TAG, strings[6] + dateString, parseEx);
                if (Flags.enabled) {
                    Logger.logNotice(TrackingManager.TAG, strings[2]);
                }
            }
        } else {
            Logger.logNotice(TrackingManager.TAG, strings[2]);
        }
        BatchEventBuilder ebqb = BatchEventFactory.create();
        TrackingManager.stamp(this.outer, ebqb);
        return ebqb.setServerTime(serverTime).setFirstSequence(firstTime).setLastSequence(lastTime);
    }

    /**
     * Like the other public entry points, flushPending and setFilters only post a task to the
     * executor.
     */
    @Override
    public void flushPending() {
        this.outer.executor.execute(new FlushPendingTask(this));
    }

    @Override
    public void setFilters(Set<Metric> filters) {
        this.outer.executor.execute(new FiltersTask(this, filters));
    }

    /**
     * Does nothing unless flushing is set, and clears it first. The loop skips held events whose
     * metric is non-null and absent from filters. It sends the rest in their original order, and
     * each gets the next sequence number in sendEvent. The held list is then emptied and an upload
     * scheduled.
     */
    private void applyFilters(Set<Metric> filters) {
        boolean flag = Flags.enabled;
        if (!this.flushing) {
            return;
        }
        this.flushing = false;
        for (EventRecord<?, ?> event : this.pendingEvents) {
            Metric metric = event.getMetric();
            if (metric != null && !filters.contains(metric) && !flag) {
                continue;
            }
            sendEvent(event);
            if (flag) {
                break;
            }
        }
        this.pendingEvents.clear();
        this.outer.uploader.schedule();
    }

    /**
     * These static bridges give the task classes access to private members; each forwards to the
     * matching member, and setFlushing returns the value it stored.
     */
    static void ensureThread(EventTracker tracker) {
        tracker.ensureThread();
    }

    static AtomicReference getFlushLatch(EventTracker tracker) {
        return tracker.flushLatch;
    }

    static void changeUserId(EventTracker tracker, String id) {
        tracker.changeUserId(id);
    }

    static void handleEvent(EventTracker tracker, EventRecord event, DispatchMode reason) {
        tracker.handleEvent(event, reason);
    }

    static void loadCachedState(EventTracker tracker) {
        tracker.loadCachedState();
    }

    static boolean setFlushing(EventTracker tracker, boolean flushing) {
        tracker.flushing = flushing;
        return flushing;
    }

    static void applyFilters(EventTracker tracker, Set filters) {
        tracker.applyFilters(filters);
    }

    static Tracker2 getSelf(EventTracker tracker) {
        return tracker.self;
    }
}
