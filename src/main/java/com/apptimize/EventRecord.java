/*
 * Base for events built fluently: T is the concrete subclass, so self lets the chained setters
 * return it. The fields the tracker assigns (user id, sequence, timestamp) have plain void setters
 * instead. toPayload collects the kind, sequence, timestamp and uptime, and the user id,
 * attributes and metric key only when set.
 */
package com.apptimize;

import java.util.Map;

import org.json.JSONObject;

// A tracked event: its kind, when it happened, and what the tracker assigns to it.
public abstract class EventRecord<T extends EventRecord<T, R>, R> {
    // hidden like the SDK's other keys
    static final String KIND = "";
    static final String UPTIME = "";
    static final String METRIC = "";

    private final RecordKind type;
    private long time;
    private long uptime;
    private long timestamp;
    private long sequence;
    private String userId;
    private Map attributes;
    private Metric metric;

    protected EventRecord(RecordKind type) {
        this.type = type;
    }

    /**
     * Each subclass returns this, typed as itself; every chained setter returns this value.
     */
    protected abstract T self();

    public T setTime(long time) {
        this.time = time;
        return self();
    }

    public T setUptime(long uptime) {
        this.uptime = uptime;
        return self();
    }

    public T setAttributes(Map attributes) {
        this.attributes = attributes;
        return self();
    }

    public T setMetric(Metric metric) {
        this.metric = metric;
        return self();
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setSequence(long sequence) {
        this.sequence = sequence;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getSequence() {
        return sequence;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public RecordKind getType() {
        return type;
    }

    public long getTime() {
        return time;
    }

    public long getUptime() {
        return uptime;
    }

    public Map getAttributes() {
        return attributes;
    }

    public Metric getMetric() {
        return metric;
    }

    public JSONObject toPayload() {
        JSONObject json = new JSONObject();
        json.put(KIND, type.key);
        // The sequence doubles as the event id, so Event.extractId reads it back from the payload.
        json.put(Event.ID_KEY, sequence);
        json.put(Flags.SEQUENCE_KEY, sequence);
        json.put(Flags.TIMESTAMP_KEY, timestamp);
        json.put(UPTIME, uptime);
        // putOpt skips a null user id, so a record without a user has no such key.
        json.putOpt(Flags.USER_KEY, userId);
        if (attributes != null) {
            // The raw Map goes through JSONObject's map constructor; a null map is left out.
            json.put(Flags.ATTRIBUTES_KEY, new JSONObject(attributes));
        }
        if (metric != null) {
            json.put(METRIC, metric.getKey());
        }
        return json;
    }
}
