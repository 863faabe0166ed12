package com.apptimize;

import org.json.JSONObject;

/** One view's version and events, as the dashboard gets it (keys hidden). */
class AccessMarker extends JSONObject {
    private static final String[] KEYS = {"", ""};

    AccessMarker(SyncManager owner, Long version, EventSource event, Range range) {
        put(KEYS[0], version);
        put(KEYS[1], event.getEvents(range));
    }
}
