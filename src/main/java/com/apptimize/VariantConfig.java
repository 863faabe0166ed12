package com.apptimize;

import org.json.JSONObject;

/** The config of a variant: the user it was made for. */
public class VariantConfig {
    // hidden like SdkVariant's keys
    private static final String KEY = "";
    public final String userId;

    private VariantConfig(String userId) {
        this.userId = userId;
    }

    public static VariantConfig fromJson(JSONObject json) {
        return new VariantConfig(json.getString(KEY));
    }
}
