package com.apptimize;

import android.view.View;

/** Sets the value the binding holds for the property on the view. */
class SetValueRunnable implements Runnable {
    private final ViewBinder binder;
    private final PropertyKey key;
    private final View view;

    SetValueRunnable(ViewBinder binder, PropertyKey key, View view) {
        this.binder = binder;
        this.key = key;
        this.view = view;
    }

    @Override
    public void run() {
        if (binder.values.containsKey(key)) {
            new RestoreValueRunnable(binder, key, view, binder.values.get(key)).run();
        }
    }
}
