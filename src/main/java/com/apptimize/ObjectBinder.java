/*
 * Declares operations that bind a variable object to an activity, a view or nothing, and that
 * unbind or release it.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

public interface ObjectBinder {
    void bindActivity(Object variable, Activity activity);
    void bindView(Object variable, View view);
    void bind(Object variable);
    void unbind(Object variable);
    void release(Object variable);
}
