package com.apptimize;

/** Type questions the view tracker asks about its views. */
class TypeHelper {
    final ViewTracker tracker;

    TypeHelper(ViewTracker tracker) {
        this.tracker = tracker;
    }
}
