/*
 * Concrete filter query builder whose self() returns this, so chained setters keep the
 * FilteredQuery type.
 */
package com.apptimize;

class FilteredQuery extends FilterQueryBuilder<FilteredQuery> {

    protected FilteredQuery(QueryContext ctx) {
        super(ctx);
    }

    @Override
    protected FilteredQuery self() {
        return this;
    }
}
