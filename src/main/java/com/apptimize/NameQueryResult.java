package com.apptimize;

import org.json.JSONObject;
import org.json.JSONString;

public class NameQueryResult implements JSONString {
    private final String name;

    public NameQueryResult(NameQueryBuilder<?> builder) {
        this.name = NameQueryBuilder._access$3100(builder);
    }

    @Override
    public String toJSONString() {
        return new JSONObject().putOpt("name", name).toString();
    }
}
