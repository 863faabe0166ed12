/*
 * Concrete paged query builder whose self() returns this, so chained calls keep its type.
 */
package com.apptimize;

class PagedQuery extends PagedQueryBase<PagedQuery> {

    protected PagedQuery(QueryContext ctx) {
        super(ctx);
    }

    @Override
    protected PagedQuery self() {
        return this;
    }
}
