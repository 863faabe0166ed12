package com.apptimize;

import android.widget.TextView;

import java.lang.reflect.Method;

/** An accessor for some bits of a text view's gravity. */
abstract class BitmaskAccessor implements PropertyAccessor<Integer, TextView> {
    public abstract Method getSetter() throws NoSuchMethodException;

    public abstract void setValue(TextView view, Integer value);

    public abstract Integer getValue(TextView view);

    /** Replaces the bits of the gravity selected by the mask, keeping the others. */
    public static void applyMasked(TextView view, int value, int mask) {
        view.setGravity((view.getGravity() & ~mask) | (value & mask));
    }

    @Override
    public final Method getSetterMethod() throws NoSuchMethodException {
        return getSetter();
    }

    @Override
    public final void applyStyle(TextView view, Integer value) {
        setValue(view, value);
    }

    @Override
    public final Integer getStyle(TextView view) {
        return getValue(view);
    }
}
