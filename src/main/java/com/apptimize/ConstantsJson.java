/*
 * A JSONObject that fills itself while it is built, mapping four decoded keys to the integers 0 to
 * 3. The keys come from a static table that is decoded once when the class loads.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object that maps four keys to fixed integer codes.
 */
final class ConstantsJson extends JSONObject {
    /**
     * Decoded texts, read by index: entry 0 is the log message and entries 1 to 4 are the keys.
     */
    private static final String[] strings;

    static {
        String[] encoded = new String[] { "", "", "", "", "" };
        strings = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            strings[i] = decode(encoded[i]);
        }
    }

    // Each character is XOR-ed with a repeating five-value key.
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int index = 0;
        // The key is chosen by position modulo 5, so the sixth character uses the same key as the
        // first.
        while (index < chars.length) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 8;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 13;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interned, so equal decoded texts share one instance.
        return new String(chars).intern();
    }

    {
        try {
            // Runs in the instance initializer, after the no-argument JSONObject constructor, and
            // a failed put is logged rather than thrown, so earlier entries stay in place.
            put(strings[4], 0);
            put(strings[1], 1);
            put(strings[3], 3);
            put(strings[2], 2);
        } catch (JSONException e) {
            Logger.info(LogTags.TAG, strings[0], e);
        }
    }
}
