/*
 * Adapts Android's activity lifecycle callbacks to a ForegroundListener. Starts and resumes are
 * passed on, and a count of started activities reports the app going to the background when the
 * last one stops.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Registers foreground listeners with the app's activity lifecycle. */
public class EventRegistrar {
    private final Application application;

    public EventRegistrar(Application application) {
        this.application = application;
    }

    public void register(final ForegroundListener listener) {
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // One counter for each registered listener, changed only by lifecycle callbacks on the
            // main thread.
            private int started;

            @Override
            public void onActivityStarted(Activity activity) {
                started++;
                listener.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                listener.onActivityResumed(activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // The guard keeps a stop without a matching start from making the count negative.
                // Two starts then two stops give 2, 1, 0, and only the second stop calls
                // onAppBackgrounded.
                if (started > 0 && --started == 0) {
                    listener.onAppBackgrounded();
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle state) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }
}
