/*
 * Maps each Mode constant's ordinal to a fixed index (PRIMARY 1, SECONDARY 2, TERTIARY 3), leaving
 * 0 for other constants, and a NoSuchFieldError for any absent constant is swallowed.
 */
package com.apptimize;

class ModeOrdinalMap {
    static final int[] indexByOrdinal = new int[Mode.values().length];

    static {
        try {
            indexByOrdinal[Mode.PRIMARY.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            indexByOrdinal[Mode.SECONDARY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            indexByOrdinal[Mode.TERTIARY.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
    }
}
