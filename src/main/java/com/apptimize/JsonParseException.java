package com.apptimize;

/** The body of a response is not the JSON object it should be. */
public class JsonParseException extends Exception {
    public JsonParseException(Throwable cause) {
        super(cause);
    }
}
