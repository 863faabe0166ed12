/*
 * Versioned source of events as JSON arrays, selected by a sequence range either overall or per
 * session.
 */
package com.apptimize;

import org.json.JSONArray;

public interface EventSource extends Versioned {
    Long getVersion();

    JSONArray getEvents(Range sequence);

    JSONArray getEventsForSession(Range sequence);
}
