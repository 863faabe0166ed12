/*
 * Carries one queued dispatcher request together with the time it was created. The full
 * constructor stores every argument as given and timestamps it with System.nanoTime, which
 * drainQueue uses to time its coalescing window. The owner-only constructor makes the IDLE seed
 * that mergeRequests folds the first real request onto.
 */
package com.apptimize;

import java.util.Map;
import java.util.Set;

class EventRequest {
    final EventDispatcher owner;
    final RequestType type;
    final Integer requestId;
    final ExperimentSpec value;
    final String source;
    String tag;
    boolean forced;
    final ExperimentConfig result;
    final Set<Long> ids;
    final Set<Long> keys;
    final boolean cached;
    final Range range;
    final String key;
    final boolean valid;
    final Map<Integer, Integer> overrides;
    final long timestamp;

    EventRequest(EventDispatcher owner,
                 RequestType type,
                 Integer requestId,
                 ExperimentSpec value,
                 boolean valid,
                 String source,
                 String tag,
                 boolean forced,
                 ExperimentConfig result,
                 Set<Long> ids,
                 Set<Long> keys,
                 boolean cached,
                 Range r,
                 String key,
                 Map<Integer, Integer> overrides) {
        this.owner = owner;

        this.type = type;
        this.requestId = requestId;
        this.value = value;
        this.valid = valid;
        this.source = source;
        this.tag = tag;
        this.forced = forced;
        this.result = result;
        this.ids = ids;
        this.keys = keys;
        this.cached = cached;
        this.range = r;
        this.key = key;
        this.overrides = overrides;
        // Taken at construction, so a merged request carries the time the merge was built, not the
        // times of the requests it came from.
        this.timestamp = System.nanoTime();
    }

    /**
     * Every field is null, zero or false, so a merge falls back to the next request's own source
     * and result.
     */
    EventRequest(EventDispatcher owner) {
        this.owner = owner;

        this.type = RequestType.IDLE;
        this.requestId = 0;
        this.value = null;
        this.source = null;
        this.tag = null;
        this.forced = false;
        this.result = null;
        this.ids = null;
        this.keys = null;
        this.cached = false;
        this.range = null;
        this.key = null;
        this.valid = false;
        this.overrides = null;
        this.timestamp = System.nanoTime();
    }
}
