package com.apptimize;

/** Thrown when a value cannot be turned into its JSON form. */
class JsonException extends RuntimeException {
    JsonException(String message) {
        super(message);
    }
}
