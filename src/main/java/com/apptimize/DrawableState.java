/*
 * Pairs a StateListDrawable with the state sets to treat as defaults. The three index accessors
 * read straight through to the state list, so a valid index runs from zero to getStateCount minus
 * one.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.List;

/** A state list drawable with the state sets marked as defaults. */
class DrawableState {
    final StateListDrawable stateList;
    /**
     * The caller's list is kept as given.
     */
    final List<int[]> defaults;

    DrawableState(Object source, StateListDrawable stateList, List<int[]> defaults) {
        this.stateList = stateList;
        this.defaults = defaults;
    }

    public int getStateCount() {
        return stateList.getStateCount();
    }

    public int[] getStateSet(int index) {
        return stateList.getStateSet(index);
    }

    public Drawable getStateDrawable(int index) {
        return stateList.getStateDrawable(index);
    }
}
