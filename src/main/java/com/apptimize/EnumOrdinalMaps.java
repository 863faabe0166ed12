/*
 * Tables indexed by the ordinals of ChangeType and MatchResult constants, each holding a fixed
 * number counting from 1. Each table is sized to the enum's constant count when the class loads.
 * Any slot that is not assigned stays 0.
 */
package com.apptimize;

class EnumOrdinalMaps {
    // Maps enum ordinals to the case numbers used by switch statements over these enums.

    static final int[] changeTypeOrdinalMap = new int[ChangeType.values().length];
    
    static {
        // Each assignment is wrapped on its own, so a constant missing at run time raises
        // NoSuchFieldError, which is swallowed. Only that slot stays 0, and the others are still
        // filled.
        try {
            changeTypeOrdinalMap[ChangeType.MODIFIED.ordinal()] = 1;
        } catch (java.lang.NoSuchFieldError ignored) {}
        try {
            changeTypeOrdinalMap[ChangeType.ADDED.ordinal()] = 2;
        } catch (java.lang.NoSuchFieldError ignored) {}
        try {
            changeTypeOrdinalMap[ChangeType.REMOVED.ordinal()] = 3;
        } catch (java.lang.NoSuchFieldError ignored) {}
        try {
            changeTypeOrdinalMap[ChangeType.MOVED.ordinal()] = 4;
        } catch (java.lang.NoSuchFieldError ignored) {}
    }
    /**
     * Example: if MATCHED has ordinal 0, then matchResultOrdinalMap[0] is 1.
     */
    static final int[] matchResultOrdinalMap = new int[MatchResult.values().length];
    
    static {
        try {
            matchResultOrdinalMap[MatchResult.MATCHED.ordinal()] = 1;
        } catch (java.lang.NoSuchFieldError ignored) {}
        try {
            matchResultOrdinalMap[MatchResult.PARTIAL.ordinal()] = 2;
        } catch (java.lang.NoSuchFieldError ignored) {}
        try {
            matchResultOrdinalMap[MatchResult.NONE.ordinal()] = 3;
        } catch (java.lang.NoSuchFieldError ignored) {}
    }
}
