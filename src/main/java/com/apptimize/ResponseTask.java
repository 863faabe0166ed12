/*
 * Runnable that passes a sent batch of events and its HTTP connection to the tracker's batch
 * handler.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONObject;

class ResponseTask implements Runnable {
    final EventTracker tracker;
    final List<JSONObject> events;
    final HttpURLConnection response;

    ResponseTask(EventTracker tracker, List<JSONObject> events, HttpURLConnection response) {
        this.tracker = tracker;
        this.events = events;
        this.response = response;
    }

    @Override
    public void run() {
        try {
            tracker.handleBatch(events, response);
        } finally {
            // The connection is disconnected even if handleBatch throws.
            response.disconnect();
        }
    }
}
