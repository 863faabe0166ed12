/*
 * Builds a map with two entries from a ConfigContainer when it is constructed: the container's
 * attributeValue goes under the first key, and whatever its attributeSource returns for the third
 * key goes under the second key.
 */
package com.apptimize;

import java.util.HashMap;

class AttributeMap extends HashMap<String, Object> {
    final ConfigContainer container;
    private static final String[] keys;

    static {
        // The three keys are decoded once, when the class loads, and every instance shares them.
        keys = new String[] { decode(""), decode(""), decode("") };
    }

    AttributeMap(final ConfigContainer configContainer) {
        this.container = configContainer;
        this.put(AttributeMap.keys[0], this.container.attributeValue);
        this.put(AttributeMap.keys[1], this.container.attributeSource.lookup(AttributeMap.keys[2]));
    }

    // Reverses the five-value XOR mask applied to the class's string constants.
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 74;
                    break;
                case 1:
                    mask = 22;
                    break;
                case 2:
                    mask = 29;
                    break;
                case 3:
                    mask = 49;
                    break;
                default:
                    mask = 113;
                    break;
            }
            // XOR is its own inverse, and the mask repeats every five characters by index.
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
