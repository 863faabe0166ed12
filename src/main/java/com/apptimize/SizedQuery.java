/*
 * Concrete size query builder whose self() returns this, so chained setters keep its type.
 */
package com.apptimize;

class SizedQuery extends SizeQueryBuilder<SizedQuery> {

    protected SizedQuery(QueryContext ctx) {
        super(ctx);
    }

    @Override
    protected SizedQuery self() {
        return this;
    }
}
