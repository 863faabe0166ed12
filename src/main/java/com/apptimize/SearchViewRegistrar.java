/*
 * Registers one SearchView property with the given registry, built from two decoded strings, the
 * default flags and a new ViewListener.
 */
package com.apptimize;

import android.widget.SearchView;

public class SearchViewRegistrar {
    /**
     * Both entries are decoded once when the class loads; index 0 goes to the reflective lookup on
     * SearchView and index 1 is the first argument to PropertyKey.create.
     */
    private static final String[] STRINGS = { decode(""), decode("") };

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 3;
                    break;
                case 1:
                    key = 18;
                    break;
                case 2:
                    key = 12;
                    break;
                case 3:
                    key = 79;
                    break;
                default:
                    key = 95;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    public static void register(final ViewPropertyRegistry registry) {
        // Each call builds a fresh key and listener, so calling register twice passes two separate
        // keys to registry.add.
        PropertyKey viewKey = PropertyKey.create(
                STRINGS[1],
                Flags2.defaultFlags,
                new ViewListener(),
                ReflectionUtils.getMethod(SearchView.class, CharSequence.class, STRINGS[0]));
        registry.add(viewKey);
    }
}
