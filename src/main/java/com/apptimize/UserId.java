package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

/** The current user's id, and the small comparisons that go with ids and times. */
public class UserId {
    /**
     * It is volatile so that an id set on one thread is seen by readers on other threads without
     * locking.
     */
    private static volatile String current;

    static void set(String id) {
        current = id;
    }

    /**
     * For example, ("a", null, "b") gives 2 and three nulls give 0.
     */
    public static int countNonNull(String a, String b, String c) {
        return (a != null ? 1 : 0) + (b != null ? 1 : 0) + (c != null ? 1 : 0);
    }

    /**
     * Null-safe equality: two nulls are equal, and null is never equal to a non-null id.
     */
    public static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * It returns the same cache it stores, so a caller can activate and use it in one expression.
     */
    public static ConfigNodeCache activate(AtomicReference<ConfigNodeCache> active, ConfigNodeCache cache) {
        active.set(cache);
        return cache;
    }

    /**
     * The result is negative when to is earlier than from.
     */
    public static long timeDelta(long from, long to) {
        return to - from;
    }

    public static String current() {
        return current;
    }

    /**
     * A null pattern matches nothing, not even a null value.
     */
    public static boolean matches(String pattern, String value) {
        return pattern != null && pattern.equals(value);
    }

    public static String get() {
        return current;
    }
}
