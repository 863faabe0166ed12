/*
 * Concrete keyed query builder whose self() returns this, so chained calls keep its type.
 */
package com.apptimize;

class KeyedQuery extends KeyedQueryBase<KeyedQuery> {

    protected KeyedQuery(QueryContext ctx) {
        super(ctx);
    }

    @Override
    protected KeyedQuery self() {
        return this;
    }
}
