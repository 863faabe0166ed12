/*
 * Activity listener that, on each activity it is given, applies its stored JSON configuration to
 * that activity through ActivityViewTracker with the owner's tracker.
 */
package com.apptimize;

import android.app.Activity;

import org.json.JSONObject;

class WysiwygActivityAction extends BaseAction {
    final ServiceEventListener owner;
    final JSONObject wysiwygData;

    WysiwygActivityAction(ServiceEventListener owner, JSONObject wysiwygData) {
        this.owner = owner;
        this.wysiwygData = wysiwygData;
    }

    @Override
    public void onActivity(Activity activity) {
        ActivityViewTracker.applyConfig(owner.tracker, activity, wysiwygData);
    }
}
