package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

/** Hands an action sent by the dashboard to the tracker's instructions. */
class ServiceActionTask extends BaseAction {
    final ServiceEventListener owner;
    final JSONObject data;

    ServiceActionTask(ServiceEventListener owner, JSONObject data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void onActivity(Activity activity) {
        ActivityViewTracker.applyInstructions(owner.tracker, data);
    }
}
