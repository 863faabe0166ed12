/*
 * Makes a SizedQuery whose context has the SIZE record kind.
 */
package com.apptimize;

class SizeQueryFactory {
    public static SizeQueryBuilder create() {
        return new SizedQuery(new QueryContext(RecordKind.SIZE));
    }
}
