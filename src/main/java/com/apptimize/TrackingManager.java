/*
 * The constructor stores the SDK context, storage and executor, creates an EventUploader for the
 * endpoint, and records a start time. It then creates the EventTracker last, passing itself. The
 * static stamp helpers give each record both a wall-clock time and an uptime.
 */
package com.apptimize;

import android.os.SystemClock;

import java.util.List;
import java.util.concurrent.Executor;

import org.json.JSONObject;

// Holds what the event tracker works with: its executor, uploader, storage and the SDK.
class TrackingManager {
    public static String TAG = TrackingManager.class.getSimpleName();
    public static boolean useHandlerThread = false;

    interface Uploader {
        void stop();

        void schedule();

        void add(JSONObject payload);

        int pendingCount();

        void sync(EventWriter writer);

        void onBatchComplete();

        void addStored(List<JSONObject> payloads);
    }

    interface StorageProvider extends DatabaseProvider {
        @Override
        Storage open();
    }

    public final SdkContext sdk;
    public final StorageProvider storage;
    public final Executor executor;
    public final Uploader uploader;
    public final long startTime;
    final EventTracker tracker;

    /**
     * The tracker is built after every other field is set, so the tracker already sees a complete
     * manager when its constructor receives this.
     */
    TrackingManager(SdkContext sdk, StorageProvider storage, Executor executor, String endpoint) {
        this.sdk = sdk;
        this.storage = storage;
        this.executor = executor;
        this.uploader = new EventUploader(this, endpoint);
        this.startTime = System.currentTimeMillis();
        this.tracker = new EventTracker(this);
    }

    /**
     * The count comes straight from the uploader's pendingCount.
     */
    public int getQueuedCount() {
        return uploader.pendingCount();
    }

    /**
     * The wall-clock time can jump when the clock is changed; elapsedRealtime is monotonic and
     * keeps counting through deep sleep, so the record carries both.
     */
    private void stamp(EventRecord<?, ?> record) {
        record.setTime(System.currentTimeMillis());
        record.setUptime(SystemClock.elapsedRealtime());
    }

    public static void stamp(TrackingManager manager, EventRecord<?, ?> record) {
        manager.stamp(record);
    }

    /**
     * This relies on TimeRangeBuilder being an EventRecord, so ranges go through the same private
     * stamp.
     */
    public static void stamp(TrackingManager manager, TimeRangeBuilder range) {
        manager.stamp(range);
    }
}
