package com.apptimize;

import java.util.List;

/**
 * Waits for the images of a configuration sent by the dashboard; once they are loaded, and no
 * newer state was applied meanwhile, the configuration becomes the tracker's view state.
 */
class ConfigPreloadCallback implements Completion {
    private final ActivityViewTracker tracker;
    private final Integer version;
    private final List<ExperimentEntry> entries;

    @SuppressWarnings("unchecked")
    ConfigPreloadCallback(ActivityViewTracker tracker, Integer version, List entries) {
        this.tracker = tracker;
        this.version = version;
        this.entries = entries;
    }

    @Override
    public void onSuccess() {
        complete();
    }

    @Override
    public void onFailure() {
        Logger.warn(ActivityViewTracker.tag, "");
    }

    @Override
    public void complete() {
        if (version == null || !version.equals(tracker.viewState.getVersion())) {
            return;
        }
        tracker.viewState = ViewState.forActions(version + 1, ExperimentEntry.toActions(entries));
        ActivityViewTracker.scheduleRefresh(tracker, false);
    }
}
