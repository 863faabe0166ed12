package com.apptimize;

/** The view tracker's link to the UI of the app. */
class UiBridge {
    final ViewTracker tracker;

    UiBridge(ViewTracker tracker) {
        this.tracker = tracker;
    }
}
