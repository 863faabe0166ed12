/*
 * Fluent builder that collects a limit, a set of IDs and a list of time spans. Each setter returns
 * the concrete subclass through self() so calls chain, and build passes the builder itself to
 * FilterQueryResult, which reads the values back through the static getters.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

public abstract class FilterQueryBuilder<T extends FilterQueryBuilder<T>> extends QueryBuilderBase<T, FilterQueryResult> {

    /**
     * All three fields stay null or 0 until their setters run; the set and list are stored by
     * reference, not copied.
     */
    private Set<Long> ids;
    private int limit;
    private List<TimeSpan> filters;

    public FilterQueryBuilder(QueryContext context) {
        super(context);
    }

    public T setLimit(int size) {
        limit = size;
        return self();
    }

    public T setIds(Set<Long> configs) {
        ids = configs;
        return self();
    }

    public T setFilters(List<TimeSpan> ranges) {
        filters = ranges;
        return self();
    }

    @Override
    public FilterQueryResult build() {
        return new FilterQueryResult(this);
    }

    /**
     * These static accessors let the result class read private state; their raw return types give
     * callers unchecked Set and List values.
     */
    static int getLimit(FilterQueryBuilder builder) {
        return builder.limit;
    }

    static Set getIds(FilterQueryBuilder builder) {
        return builder.ids;
    }

    static List getFilters(FilterQueryBuilder builder) {
        return builder.filters;
    }
}
