/*
 * Callback contract told when setup is ready and when an activity is attached.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityCallback {
    void onReady();
    void onActivityAttached(Activity activity);
}
