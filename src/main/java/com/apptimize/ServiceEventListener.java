package com.apptimize;

import org.json.JSONObject;

/**
 * Adapter that routes ServiceEventCallback events to an ActivityViewTracker. Resource responses go
 * to its resourceProvider. Session start, page updates, pause and resume drive its pageTracker,
 * while refresh and resume also schedule a tracker update. Plain and WYSIWYG actions are wrapped
 * in task objects and submitted to the tracker's executor. Only onResources, onPageUpdate and the
 * two action callbacks use their JSON payload.
 */
class ServiceEventListener implements ServiceEventCallback {

    final ActivityViewTracker tracker;

    private ServiceEventListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onResources(JSONObject data) {
        tracker.resourceProvider.handleResponse(data);
    }


    @Override
    public void onSessionStart(JSONObject data) {
        tracker.pageTracker.start();
    }


    @Override
    public void onPageUpdate(JSONObject data) {
        tracker.pageTracker.update(data);
    }

    @Override
    public void onResume() {
        // Resume schedules a tracker update before resuming the page tracker.
        tracker.scheduleUpdate();
        tracker.pageTracker.resume();
    }



    @Override
    public void onRefresh(JSONObject data) {
        tracker.scheduleUpdate();
    }

    @Override
    public void onPause() {
        tracker.pageTracker.pause();
    }

    @Override
    public void onAction(JSONObject data) {
        // The action runs on the executor, so this callback returns before the action has been
        // handled.
        tracker.executor.submit(new ServiceActionTask(this, data));
    }

    @Override
    public void onWysiwygAction(JSONObject data) {
        tracker.executor.submit(new WysiwygActivityAction(this, data));
    }

    /**
     * Package-visible constructor; the access argument is unused and the call delegates to the
     * private one.
     */
    ServiceEventListener(ActivityViewTracker tracker, ServiceEventAccess access) {
        this(tracker);
    }
}
