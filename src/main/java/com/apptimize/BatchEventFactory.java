/*
 * Gives a fresh builder for each call, since the builder's constructor is package-private.
 */
package com.apptimize;

class BatchEventFactory {
    public static BatchEventBuilder create() {
        return new BatchEventBuilder();
    }
}
