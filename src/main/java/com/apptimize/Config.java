/*
 * Gives each instance its own id from a counter shared by all instances, returned boxed by getId.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;

/** Identifies one logger's entries. */
public class Config {
    private static final AtomicInteger next = new AtomicInteger();
    private final int id = next.incrementAndGet();

    public Object getId() {
        return id;
    }
}
