/*
 * Wraps another ActivityCallbacks so that each lifecycle event reaches the delegate only while the
 * cache is absent or not opted out. After forwarding, it checks opt-out again and calls
 * Reporter.report if the delegate's call left the cache opted out.
 */
package com.apptimize;

import android.app.Activity;

class GuardedLifecycleListener implements ActivityCallbacks {
    private final ConfigCache guard;

    private final ActivityCallbacks delegate;

    public GuardedLifecycleListener(ConfigCache guard,
                                    ActivityCallbacks delegate) {
        this.guard = guard;
        this.delegate = delegate;
    }

    @Override
    public void onStart() {
        // A null cache means no opt-out check, so every event is forwarded; the same pattern
        // repeats for each callback below.
        if (guard == null || !guard.isOptedOut()) {
            delegate.onStart();
            if (guard != null && guard.isOptedOut()) {
                Reporter.report();
            }
        }
    }

    @Override
    public void onActivityStart(Activity a) {
        if (guard == null || !guard.isOptedOut()) {
            delegate.onActivityStart(a);
            if (guard != null && guard.isOptedOut()) {
                Reporter.report();
            }
        }
    }

    @Override
    public void onActivityStop(Activity a) {
        if (guard == null || !guard.isOptedOut()) {
            delegate.onActivityStop(a);
            if (guard != null && guard.isOptedOut()) {
                Reporter.report();
            }
        }
    }
}
