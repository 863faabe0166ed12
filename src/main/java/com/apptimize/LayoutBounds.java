/*
 * Holds four edge coordinates and a position index as immutable ints, with -1 marking a value that
 * is not known. fromReflection reads the edges by looking up fields of cls by name and invoking
 * call with each Field; ofIndex and UNSET build instances without edge data.
 */
package com.apptimize;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

class LayoutBounds {
    public final int left;
    public final int top;
    public final int right;
    public final int bottom;
    public final int position;

    /**
     * Shared instance with -1 everywhere, position included; ofIndex differs only in carrying a
     * real position.
     */
    public static final LayoutBounds UNSET = new LayoutBounds(-1, -1, -1, -1, -1);

    public LayoutBounds(int left, int top, int right, int bottom, int position) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        this.position = position;
    }

    public static LayoutBounds fromReflection(Class<?> cls, Method call, int position) {
        try {
            boolean nested = MethodInterceptor.flag;
            // Field lookups by name go through ReflectUtil, with each name taken from the class's
            // strings table.
            Field leftField = ReflectUtil.getField(cls, strings[3]);
            Field topField = ReflectUtil.getField(cls, strings[0]);
            Field rightField = ReflectUtil.getField(cls, strings[1]);
            Field bottomField = ReflectUtil.getField(cls, strings[2]);

            // call is invoked with the Field as its receiver and no arguments; its result must be
            // a non-null Integer, or the cast or unboxing throws.
            int left = (Integer) call.invoke(leftField);
            int top = (Integer) call.invoke(topField);
            int right = (Integer) call.invoke(rightField);
            int bottom = (Integer) call.invoke(bottomField);

            LayoutBounds bounds = new LayoutBounds(left, top, right, bottom, position);

            if (nested) {
                SdkTask.count++;
            }

            return bounds;
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged through sneakyThrow, so callers
            // get the original exception type.
            throw sneakyThrow(thrown);
        }
    }

    public static LayoutBounds ofIndex(int position) {
        return new LayoutBounds(-1, -1, -1, -1, position);
    }

    /**
     * The cast to T is erased, so this rethrows its argument as is; the return type exists only so
     * callers can write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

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
                        mask = 23;
                        break;
                    case 1:
                        mask = 80;
                        break;
                    case 2:
                        mask = 2;
                        break;
                    case 3:
                        mask = 35;
                        break;
                    default:
                        mask = 12;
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
