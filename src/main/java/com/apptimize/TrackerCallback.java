package com.apptimize;

class TrackerCallback implements SettingsListener {
    final ViewTracker2 viewTracker;

    TrackerCallback(ViewTracker2 viewTracker) {
        this.viewTracker = viewTracker;
    }

    @Override
    public void onSettingsChanged() {
        ViewTracker2.access$4000(viewTracker, false);
    }
}
