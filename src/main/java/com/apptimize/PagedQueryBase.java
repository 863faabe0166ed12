/*
 * Base for event records whose kind comes from the query context.
 */
package com.apptimize;

abstract class PagedQueryBase<T extends PagedQueryBase<T>> extends EventRecord<T, Object> {

    protected PagedQueryBase(QueryContext context) {
        super(context.kind);
    }
}
