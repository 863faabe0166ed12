/*
 * Fluent builder holding one name. setName returns the concrete subclass via self(), and build
 * passes the builder to NameQueryResult, which reads the name through getName.
 */
package com.apptimize;

public abstract class NameQueryBuilder<T extends NameQueryBuilder<T>> extends QueryBuilderBase<T, NameQueryResult> {

    /**
     * Stays null if setName is never called.
     */
    private String name;

    public NameQueryBuilder(QueryContext context) {
        super(context);
    }

    public T setName(String value) {
        name = value;
        return self();
    }

    @Override
    public NameQueryResult build() {
        return new NameQueryResult(this);
    }

    static String getName(NameQueryBuilder builder) {
        return builder.name;
    }
}
