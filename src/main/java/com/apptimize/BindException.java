/*
 * An unchecked exception carrying only a message, so callers need not declare it.
 */
package com.apptimize;

public class BindException extends RuntimeException {
    public BindException(String message) {
        super(message);
    }
}
