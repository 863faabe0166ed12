package com.apptimize;

/** How keys are qualified: a qualifier, a separator, then the key itself. */
public enum KeyQualifiers {
    DEFAULT;

    // hidden like the other keys
    private static final String SEPARATOR = "";

    /** The key without its qualifier, or null when it has none. */
    public String getUnqualifiedKey(String key) {
        int at = key == null ? -1 : key.indexOf(SEPARATOR);
        return at < 0 ? null : key.substring(at + SEPARATOR.length());
    }
}
