package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A parsed variant: its config together with a key and a value.
 */
public class SdkVariant {
    private static final String tag = SdkVariant.class.getSimpleName();

    public final VariantConfig config;
    public final String key;
    public final String value;


    private SdkVariant(VariantConfig config, String key, String value) {
        this.config = config;
        this.key = key;
        this.value = value;
    }

    /**
     * Constructs an instance by parsing a JSON data structure.
     *
     * @return An instance, never null.
     */
    public static SdkVariant parse(JSONObject jsonObject) {
        int count = parseCount;
        final VariantConfig config = VariantConfig.fromJson(jsonObject.getJSONObject(strings[0]));
        final String key = jsonObject.getString(strings[2]);
        final String value = jsonObject.getString(strings[1]);

        SdkVariant variant = new SdkVariant(config, key, value);
        if (SdkTask.count != 0) {
            count++;
            parseCount = count;
        }
        return variant;
    }

    /**
     * Converts a JSON array of variants into a list of the compatible instances.
     *
     * @return A list, never null.
     */
    public static List<SdkVariant> parseList(JSONArray configs) {
        int parsed = parseCount;
        List<SdkVariant> bucketed = new ArrayList<>();
        for (int i = 0; i < configs.length(); i++) {
            final SdkVariant config = SdkVariant.parse(configs.getJSONObject(i));
            if (config.isCompatible()) {
                bucketed.add(config);
            }
            if (parsed != 0)
                break;
        }
        return bucketed;
    }

    /** Returns whether the user id of {@code config} matches the current one. */
    public boolean isCompatible() {
        if (!config.userId.equals(UserId.get())) {
            Logger.warn(tag, String.format(strings[3], UserId.get(), config.userId));
            return false;
        } else {
            return true;
        }
    }

    public static int parseCount;

    private static final String[] strings;
    static {
        String[] encoded = {"", "", "", ""};
        String[] decoded = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            char[] charArray = encoded[n].toCharArray();
            int i = 0;
            // Each character is XOR-ed with a mask that rotates over five values.
            while (i < charArray.length) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 108;
                        break;
                    case 1:
                        mask = 58;
                        break;
                    case 2:
                        mask = 7;
                        break;
                    case 3:
                        mask = 20;
                        break;
                    default:
                        mask = 52;
                        break;
                }
                charArray[i] = (char) (charArray[i] ^ mask);
                i++;
            }
            decoded[n] = new String(charArray).intern();
        }
        strings = decoded;
    }
}
