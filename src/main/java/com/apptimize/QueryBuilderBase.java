package com.apptimize;

import org.json.JSONObject;

// An event built as a query result: its payload carries what build() gives.
public abstract class QueryBuilderBase<T extends EventRecord<T, R>, R> extends EventRecord<T, R> {
    // hidden like the SDK's other keys
    static final String RESULT = "";

    public QueryBuilderBase(QueryContext context) {
        super(context.kind);
    }

    public abstract R build();

    @Override
    public JSONObject toPayload() {
        return super.toPayload().put(RESULT, build());
    }
}
