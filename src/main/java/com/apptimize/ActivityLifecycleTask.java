/*
 * Replays an activity's creation and then its resumption on the given lifecycle dispatcher when
 * the task runs, passing null as the saved-state bundle.
 */
package com.apptimize;

import android.app.Activity;

class ActivityLifecycleTask extends SdkTask {
    final ActivityOwner owner;
    final Activity activity;
    final ActivityLifecycleDispatcher wrapper;

    ActivityLifecycleTask(ActivityOwner owner, ActivityLifecycleDispatcher wrapper, Activity activity) {
        this.owner = owner;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        this.wrapper.onActivityCreated(this.activity, null);
        this.wrapper.onActivityResumed(this.activity);
    }
}
