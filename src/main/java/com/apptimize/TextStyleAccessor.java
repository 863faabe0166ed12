/*
 * Reads and writes a TextView's bold and italic style as a Typeface style constant. applyStyle
 * builds a typeface from the current one and sets it with the same style. getStyle also counts the
 * paint's fake bold and skew, so synthetic styling is reported too. getSetterMethod finds the
 * two-argument (Typeface, int) setter by reflection under a stored name.
 */
package com.apptimize;

import android.graphics.Typeface;
import android.widget.TextView;

import java.lang.reflect.Method;

public class TextStyleAccessor implements PropertyAccessor<Integer, TextView> {
    private static final String methodName = decode("");

    // Decodes an embedded string by XOR with a five-value key.
    private static String decode(String encoded) {
        // Each char is XORed with the key picked by its position mod 5, so position 6 uses the
        // case 1 key; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 99;
                    break;
                case 1:
                    key = 28;
                    break;
                case 2:
                    key = 51;
                    break;
                case 3:
                    key = 39;
                    break;
                default:
                    key = 64;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    @Override
    public Class<TextView> getTargetClass() {
        return TextView.class;
    }

    @Override
    public Method getSetterMethod() throws NoSuchMethodException {
        // Throws NoSuchMethodException when TextView has no public method of that name taking
        // (Typeface, int).
        return TextView.class.getMethod(methodName, Typeface.class, int.class);
    }

    @Override
    public void applyStyle(TextView view, Integer value) {
        // Typeface.create accepts a null current typeface and then starts from the default family;
        // the style is passed again so the view can apply synthetic bold or skew.
        view.setTypeface(Typeface.create(view.getTypeface(), value), value);
    }

    @Override
    public Integer getStyle(TextView view) {
        return TextStyleAccessor.computeStyle(view);
    }

    private static int computeStyle(TextView view) {
        boolean italic = false;
        boolean bold = false;
        Typeface typeface = view.getTypeface();
        // With no typeface the style is NORMAL, and the paint is never consulted.
        if (typeface == null) {
            return Typeface.NORMAL;
        }
        // Fake bold on the paint counts as bold even when the typeface itself is regular.
        if (typeface.isBold() || view.getPaint().isFakeBoldText()) {
            bold = true;
        }
        // Any non-zero skew counts as italic, for example a skew of -0.25 applied for synthetic
        // italics.
        if (typeface.isItalic() || view.getPaint().getTextSkewX() != 0.0F) {
            italic = true;
        }
        // Maps the two flags to the four constants; bold and italic together fall through to
        // BOLD_ITALIC.
        if (!bold && !italic) {
            return Typeface.NORMAL;
        }
        if (bold && !italic) {
            return Typeface.BOLD;
        }
        if (!bold && italic) {
            return Typeface.ITALIC;
        }
        return Typeface.BOLD_ITALIC;
    }
}
