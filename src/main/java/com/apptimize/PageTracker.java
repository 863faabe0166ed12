package com.apptimize;

import org.json.JSONObject;

/**
 * Follows the dashboard's session on the tracked pages: once the session started, each page
 * update and each resume (unless paused) sends the current views again.
 */
class PageTracker {
    private final ActivityViewTracker tracker;
    private boolean started;
    private boolean paused;

    PageTracker(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    synchronized void start() {
        started = true;
        paused = false;
        tracker.scheduleUpdate();
    }

    synchronized void update(JSONObject data) {
        if (started && !paused) {
            tracker.flushQueue();
        }
    }

    synchronized void resume() {
        paused = false;
        if (started) {
            tracker.flushQueue();
        }
    }

    synchronized void pause() {
        paused = true;
    }
}
