package com.apptimize;

import android.view.View;

/** A window view that the tracker follows, such as the root view of a dialog or popup. */
class ViewBinding {
    private final View target;

    ViewBinding(View target) {
        this.target = target;
    }

    public Object getTarget() {
        return target;
    }
}
