/*
 * Marks the holder's variant as viewed in the core variant store, but only when one fixed key is
 * not overridden and another is known.
 */
package com.apptimize;

class VariantFlushTask extends SdkTask {
    private static final String[] KEYS = {
            decode(""),
            decode("")
    };

    // Strings are kept XOR-masked with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The five keys repeat by position, selected with i % 5.
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 116;
                    break;
                default:
                    key = 104;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * variantId is read from holder when the task runs, so the id used is the one held at that
     * time.
     */
    final VariantHolder holder;

    VariantFlushTask(VariantHolder holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // The override check comes first. When isOverridden is true, isKnown is never called and
        // nothing is marked.
        if (!Apptimize.isOverridden(KEYS[1]) && Apptimize.isKnown(KEYS[0])) {
            Apptimize.core.getVariants().markViewed(holder.variantId);
        }
    }
}
