/*
 * Concrete name query builder whose self() returns this, so chained setters keep its type.
 */
package com.apptimize;

class NamedQuery extends NameQueryBuilder<NamedQuery> {

    protected NamedQuery(QueryContext ctx) {
        super(ctx);
    }

    @Override
    protected NamedQuery self() {
        return this;
    }
}
