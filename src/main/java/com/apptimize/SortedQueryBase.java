/*
 * Base for self-typed query records that take their record kind from a QueryContext.
 */
package com.apptimize;

abstract class SortedQueryBase<T extends SortedQueryBase<T>> extends EventRecord<T, Object> {

    protected SortedQueryBase(QueryContext context) {
        super(context.kind);
    }
}
