/*
 * The event tracker's contract beyond Tracker2: tracking with a dispatch mode, flushing, handling
 * accepted upload batches with their connection, setting the user id, filtering metrics and
 * stopping.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

// What the SDK asks of its event tracker.
interface EventTracking extends Tracker2 {
    void stop();

    boolean isStopped();

    void flush();

    void releaseFlush();

    void setUserId(String id);

    void track(EventRecord<?, ?> event, DispatchMode reason);

    void processResponse(List<JSONObject> events, HttpURLConnection response);

    void flushPending();

    void setFilters(Set<Metric> filters);
}
