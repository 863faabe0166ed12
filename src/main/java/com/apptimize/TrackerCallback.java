/*
 * Forwards each settings change to the activity view tracker by scheduling a refresh with the flag
 * false.
 */
package com.apptimize;

class TrackerCallback implements SettingsListener {
    final ActivityViewTracker viewTracker;

    TrackerCallback(ActivityViewTracker viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onSettingsChanged() {
        ActivityViewTracker.scheduleRefresh(viewTracker, false);
    }
}
