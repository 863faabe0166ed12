/*
 * A string map pre-filled with three header entries, each holding the value returned by
 * Defaults.getDefaultValue() when the map is constructed.
 */
package com.apptimize;

import java.util.HashMap;

final class DefaultHeaders extends HashMap<String, String>
{
    private static final String[] STRINGS;

    static
    {
        // Decodes the string table: each char is XORed with a repeating key
        String[] encoded = {"", "", ""};
        int[] key = {127, 99, 43, 1, 87};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++)
        {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++)
            {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            decoded[i] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    DefaultHeaders()
    {
        // getDefaultValue is called once for each entry, so every entry stores the result of its
        // own call.
        put(STRINGS[2], Defaults.getDefaultValue());
        put(STRINGS[0], Defaults.getDefaultValue());
        put(STRINGS[1], Defaults.getDefaultValue());
    }
}
