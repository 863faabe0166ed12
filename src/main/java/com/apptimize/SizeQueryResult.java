package com.apptimize;

import org.json.JSONObject;
import org.json.JSONString;

public class SizeQueryResult implements JSONString {
    private final int size;

    public SizeQueryResult(SizeQueryBuilder<?> builder) {
        this.size = SizeQueryBuilder._access$2300(builder);
    }

    @Override
    public String toJSONString() {
        return new JSONObject().put("size", size).toString();
    }
}
