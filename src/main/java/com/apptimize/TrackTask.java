/*
 * Defers one event to the tracker: when run on whatever thread executes it, it passes the tracker,
 * the event and its dispatch mode to EventTracker.handleEvent.
 */
package com.apptimize;

class TrackTask implements Runnable {
    final EventTracker tracker;
    final EventRecord<?, ?> event;
    final DispatchMode reason;

    TrackTask(EventTracker tracker, EventRecord<?, ?> event, DispatchMode reason) {
        this.tracker = tracker;
        this.event = event;
        this.reason = reason;
    }

    @Override
    public void run() {
        EventTracker.handleEvent(tracker, event, reason);
    }
}
