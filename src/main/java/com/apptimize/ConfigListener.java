package com.apptimize;

/** Sends the dashboard the app's current keys when its configuration changes. */
class ConfigListener implements SettingsListener {
    final SyncManager owner;

    ConfigListener(SyncManager owner, Object marker) {
        this.owner = owner;
    }

    @Override
    public void onSettingsChanged() {
        if (owner.isConnected()) {
            owner.sendKeys();
        }
    }
}
