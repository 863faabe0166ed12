/*
 * Turns a JSON string into a value of type T and may throw JSONException.
 */
package com.apptimize;

import org.json.JSONException;

interface StringParser<T> {
    T parse(String json) throws JSONException;
}
