/*
 * StringParser that builds an org.json JSONArray from text; JSONException from malformed input
 * propagates to the caller.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements StringParser<JSONArray> {

    @Override public JSONArray parse(String json) throws JSONException {
        return new JSONArray(json);
    }
}
