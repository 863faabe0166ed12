/*
 * Builds the batch record: the server time and the first and last sequence numbers, set through
 * chained setters, are added to the base record's payload.
 */
package com.apptimize;

import org.json.JSONObject;

// Records that a batch of events reached the server.
public class BatchEventBuilder extends EventRecord<BatchEventBuilder, Object> {
    // hidden like the SDK's other keys
    private static final String SERVER_TIME = "";
    private static final String FIRST_SEQUENCE = "";
    private static final String LAST_SEQUENCE = "";
    private long serverTime;
    private long firstSequence;
    private long lastSequence;

    BatchEventBuilder() {
        super(RecordKind.BATCH);
    }

    @Override
    protected BatchEventBuilder self() {
        return this;
    }

    public BatchEventBuilder setServerTime(long serverTime) {
        this.serverTime = serverTime;
        return this;
    }

    public BatchEventBuilder setFirstSequence(long first) {
        firstSequence = first;
        return this;
    }

    public BatchEventBuilder setLastSequence(long last) {
        lastSequence = last;
        return this;
    }

    @Override
    public JSONObject toPayload() {
        // All three fields are always written; one never set goes out as 0, since a long field
        // starts at zero.
        return super.toPayload().put(SERVER_TIME, serverTime).put(FIRST_SEQUENCE, firstSequence)
                .put(LAST_SEQUENCE, lastSequence);
    }
}
