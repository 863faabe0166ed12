package com.apptimize;

import android.view.View;

/** Sets the given value of the property on the view again; the setter hooks ignore the call. */
class RestoreValueRunnable implements Runnable {
    private final ViewBinder binder;
    private final PropertyKey key;
    private final View view;
    private final Object value;

    RestoreValueRunnable(ViewBinder binder, PropertyKey key, View view, Object value) {
        this.binder = binder;
        this.key = key;
        this.view = view;
        this.value = value;
    }

    @Override
    public void run() {
        boolean previous = binder.updating;
        binder.updating = true;
        try {
            key.writeValue(view, value);
        } catch (RuntimeException e) {
            Logger.error(ViewBinder.TAG, key.getName(), e);
        } finally {
            binder.updating = previous;
        }
    }
}
