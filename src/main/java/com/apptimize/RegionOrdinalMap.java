/*
 * Maps ServerRegion ordinals to codes: DEFAULT to 1, EUCS to 2, any other to 0.
 */
package com.apptimize;

class RegionOrdinalMap {
    static final int[] regionOrdinals;
    
    static {
        regionOrdinals = new int[ApptimizeOptions.ServerRegion.values().length];
        // Catching NoSuchFieldError lets class loading finish if a constant is absent at runtime.
        try {
            RegionOrdinalMap.regionOrdinals[ApptimizeOptions.ServerRegion.DEFAULT.ordinal()] = 1;
        }
        catch (NoSuchFieldError noSuchFieldError) {}
        try {
            RegionOrdinalMap.regionOrdinals[ApptimizeOptions.ServerRegion.EUCS.ordinal()] = 2;
        }
        catch (NoSuchFieldError noSuchFieldError2) {}
    }
}
