package com.apptimize;

/** The key of the source whose entries are current: the current user. */
public class SourceKey {
    public static Object current() {
        return UserId.current();
    }
}
