/*
 * Defers a user id change: run passes the tracker and the id to EventTracker.changeUserId on the
 * executing thread.
 */
package com.apptimize;

class UserIdTask implements Runnable {
    final EventTracker tracker;
    final String id;

    UserIdTask(EventTracker tracker, String id) {
        this.tracker = tracker;
        this.id = id;
    }

    @Override
    public void run() {
        EventTracker.changeUserId(tracker, id);
    }
}
