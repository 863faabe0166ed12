/*
 * Callback interface that hands an Android Activity to its single onActivity method.
 */
package com.apptimize;

import android.app.Activity;

public interface ActivityListener {

    void onActivity(Activity activity);
}
