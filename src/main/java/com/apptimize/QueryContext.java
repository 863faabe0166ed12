package com.apptimize;

// What a query builder is made for: the kind of record it becomes.
public class QueryContext {
    final RecordKind kind;

    public QueryContext(RecordKind kind) {
        this.kind = kind;
    }
}
