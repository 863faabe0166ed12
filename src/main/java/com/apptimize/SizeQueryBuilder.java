/*
 * Fluent builder holding one int size. setSize returns the concrete subclass via self(), and build
 * passes the builder to SizeQueryResult, which reads the size through getSize.
 */
package com.apptimize;

public abstract class SizeQueryBuilder<T extends SizeQueryBuilder<T>> extends QueryBuilderBase<T, SizeQueryResult> {

    /**
     * Stays 0 if setSize is never called.
     */
    private int size;

    public SizeQueryBuilder(QueryContext context) {
        super(context);
    }

    public T setSize(int value) {
        size = value;
        return self();
    }

    @Override
    public SizeQueryResult build() {
        return new SizeQueryResult(this);
    }

    static int getSize(SizeQueryBuilder builder) {
        return builder.size;
    }
}
