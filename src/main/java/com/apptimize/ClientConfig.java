/*
 * Reads a whole response stream, decodes it as UTF-8 and parses it as one JSON object.
 */
package com.apptimize;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/** Reads the JSON object bodies of the client's responses. */
public class ClientConfig {
    public JSONObject parse(InputStream input) throws JsonParseException {
        try {
            return new JSONObject(new String(CryptoUtil.readAll(input), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            // The org.json error is wrapped in JsonParseException, so a body that is not a JSON
            // object also fails with this type.
            throw new JsonParseException(e);
        }
    }
}
