/*
 * Self-typed base that builds its EventRecord from the context's kind.
 */
package com.apptimize;

abstract class GroupedQueryBase<T extends GroupedQueryBase<T>> extends EventRecord<T, Object> {

    protected GroupedQueryBase(QueryContext context) {
        super(context.kind);
    }
}
