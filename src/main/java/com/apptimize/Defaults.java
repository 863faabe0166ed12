package com.apptimize;

/** The value of the default request headers. */
public class Defaults {
    // hidden like the names of the headers it fills
    private static final String DEFAULT_VALUE = "";

    public static String getDefaultValue() {
        return DEFAULT_VALUE;
    }
}
