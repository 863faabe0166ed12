/*
 * Exposes the gravity bits of a TextView selected by 0x70 as an integer property. getValue masks
 * getGravity(), setValue passes the new value with the same mask to BitmaskAccessor.applyMasked,
 * and getSetter looks up the setter by reflection.
 */
package com.apptimize;

import android.widget.TextView;

import java.lang.reflect.Method;

class VerticalGravityProperty extends BitmaskAccessor {
    private static final String methodName;

    static {
        methodName = decode("");
    }
    
    @Override
    public Class<TextView> getTargetClass() {
        return TextView.class;
    }
    
    @Override
    public Method getSetter() throws NoSuchMethodException {
        // getMethod finds only a public method that takes a single int, and throws
        // NoSuchMethodException if none exists.
        return TextView.class.getMethod(methodName, Integer.TYPE);
    }
    
    @Override
    public void setValue(final TextView textView, final Integer value) {
        // 112 equals 0x70, so writes and reads cover the same bits.
        BitmaskAccessor.applyMasked(textView, value.intValue(), 112);
    }
    
    @Override
    public Integer getValue(final TextView textView) {
        // Example: a gravity of 0x35 reads back as 0x30; the other bits are dropped.
        return textView.getGravity() & 0x70;
    }

    // Reverses the five-value XOR mask applied to the class's string constants.
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 83;
                    break;
                case 1:
                    mask = 63;
                    break;
                case 2:
                    mask = 62;
                    break;
                case 3:
                    mask = 125;
                    break;
                default:
                    mask = 13;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
