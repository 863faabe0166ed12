package com.apptimize;

import android.app.Activity;

/** Hears when an activity of the app comes to the front and when the app goes to the background. */
interface ForegroundListener {
    void onAppBackgrounded();

    void onActivityResumed(Activity activity);

    void onActivityStarted(Activity activity);
}
