/*
 * Buffers events in memory and writes them to the database in one committed write; a scheduled
 * task created with the batch triggers these flushes. The list methods run the SdkContext thread
 * check first, and all of them except flushTo and clear are also synchronized. flush clears the
 * buffer only after the writer has been closed, so a write that throws keeps the events for a
 * later attempt.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class EventBatch {

    private final DatabaseProvider database;
    private final List<Event> events = new LinkedList<Event>();
    private ScheduledFuture<?> flushFuture;
    private SdkContext guard;

    private EventBatch(DatabaseProvider database, SdkContext guard) {
        this.database = database;
        this.guard = guard;
    }

    public static EventBatch create(DatabaseProvider database, SdkContext guard, ScheduledExecutorService scheduler) {
        EventBatch eventBatch = new EventBatch(database, guard);
        // With a fixed delay, the first run comes 2000 ms after creation and each later run 2000
        // ms after the previous one ends, so flushes never overlap.
        eventBatch.flushFuture = scheduler.scheduleWithFixedDelay(new FlushTask(guard, eventBatch),
                2000, 2000, TimeUnit.MILLISECONDS);
        return eventBatch;
    }

    public synchronized void stopFlushing() {
        // Passing false lets a flush that is already running finish; only future runs are
        // cancelled.
        flushFuture.cancel(false);
    }

    public synchronized void add(Event event) {
        guard.getThreadChecker().check();
        events.add(event);
    }

    public synchronized int size() {
        guard.getThreadChecker().check();
        return events.size();
    }

    public synchronized void flush() {
        guard.getThreadChecker().check();
        if (!events.isEmpty()) {
            //ignore disk write error when running in strict mode
            StrictMode.ThreadPolicy oldPolicy = StrictMode.allowThreadDiskWrites();
            try {
                EventWriter eventWriter = database.open().beginWrite();
                try {
                    eventWriter.writeEvents(events);
                    eventWriter.commit();
                } finally {
                    eventWriter.close();
                }
            } finally {
                StrictMode.setThreadPolicy(oldPolicy);
            }
            events.clear();
        }
    }

    /**
     * Writes the buffered events to a writer owned by the caller, without committing, closing or
     * clearing them. The caller must finish the write and call clear if the events should not be
     * written again.
     */
    public void flushTo(EventWriter eventWriter) {
        guard.getThreadChecker().check();
        if (!events.isEmpty()) {
            eventWriter.writeEvents(events);
        }
    }

    public void clear() {
        guard.getThreadChecker().check();
        events.clear();
    }
}
