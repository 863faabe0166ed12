/*
 * Reads the size from a query builder once, at construction, and writes it as a JSON object with
 * one numeric field.
 */
package com.apptimize;

import org.json.JSONObject;
import org.json.JSONString;

public class SizeQueryResult implements JSONString {
    // hidden like the SDK's other keys
    private static final String SIZE = "";
    private final int size;

    public SizeQueryResult(SizeQueryBuilder<?> builder) {
        this.size = SizeQueryBuilder.getSize(builder);
    }

    @Override
    public String toJSONString() {
        return new JSONObject().put(SIZE, size).toString();
    }
}
