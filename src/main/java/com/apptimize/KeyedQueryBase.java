/*
 * Abstract, self-typed base for event records whose kind is taken from the query context they are
 * built with.
 */
package com.apptimize;

abstract class KeyedQueryBase<T extends KeyedQueryBase<T>> extends EventRecord<T, Object> {

    protected KeyedQueryBase(QueryContext context) {
        super(context.kind);
    }
}
