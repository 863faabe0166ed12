/*
 * Makes a name query builder whose context carries the NAME record kind.
 */
package com.apptimize;

class NameQueryFactory {
    public static NameQueryBuilder create() {
        return new NamedQuery(new QueryContext(RecordKind.NAME));
    }
}
