package com.apptimize;

import android.view.View;
import android.view.accessibility.AccessibilityEvent;

/**
 * Runs once the view is attached: the secondary bindings fire now, the primary ones on each click
 * (a click always sends an accessibility event, so the app's own click listener stays in place).
 */
class AttachRunnable implements Runnable {
    private final ViewBinder binder;
    private final View view;

    AttachRunnable(ViewBinder binder, View view) {
        this.binder = binder;
        this.view = view;
    }

    @Override
    public void run() {
        binder.runSecondaryBindings();
        view.setAccessibilityDelegate(new View.AccessibilityDelegate() {
            @Override
            public void sendAccessibilityEvent(View host, int eventType) {
                if (eventType == AccessibilityEvent.TYPE_VIEW_CLICKED) {
                    binder.runPrimaryBindings();
                }
                super.sendAccessibilityEvent(host, eventType);
            }
        });
    }
}
