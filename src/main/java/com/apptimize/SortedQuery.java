/*
 * Concrete sorted query builder whose self() returns this, so chained calls keep the SortedQuery
 * type.
 */
package com.apptimize;

class SortedQuery extends SortedQueryBase<SortedQuery> {

    protected SortedQuery(QueryContext ctx) {
        super(ctx);
    }

    @Override
    protected SortedQuery self() {
        return this;
    }
}
