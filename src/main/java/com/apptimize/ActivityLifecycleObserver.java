/*
 * Receives each stage of an activity's lifecycle, from creation through resume, pause, stop and
 * state saving to destruction.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityLifecycleObserver {
    void onActivityCreated(Activity activity);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity);

    void onActivityDestroyed(Activity activity);
}
