/*
 * Callbacks for the SDK starting and for each activity's start and stop.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityCallbacks {
    void onStart();

    void onActivityStart(Activity activity);

    void onActivityStop(Activity activity);
}
