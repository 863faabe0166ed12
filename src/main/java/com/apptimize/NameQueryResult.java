/*
 * Serializes the name taken from a builder as a JSON object with one field.
 */
package com.apptimize;

import org.json.JSONObject;
import org.json.JSONString;

public class NameQueryResult implements JSONString {
    // hidden like the SDK's other keys
    private static final String NAME = "";
    private final String name;

    public NameQueryResult(NameQueryBuilder<?> builder) {
        this.name = NameQueryBuilder.getName(builder);
    }

    @Override
    public String toJSONString() {
        // putOpt skips a null value, so a missing name gives an empty object rather than a field
        // holding null.
        return new JSONObject().putOpt(NAME, name).toString();
    }
}
