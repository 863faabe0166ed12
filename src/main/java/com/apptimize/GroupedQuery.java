/*
 * Concrete grouped query builder whose self() returns this, so chained calls keep the GroupedQuery
 * type.
 */
package com.apptimize;

class GroupedQuery extends GroupedQueryBase<GroupedQuery> {

    protected GroupedQuery(QueryContext ctx) {
        super(ctx);
    }

    @Override
    protected GroupedQuery self() {
        return this;
    }
}
