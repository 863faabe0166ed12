/*
 * Fans each Android activity lifecycle callback out to the observers in the owner's listeners
 * collection, in that collection's iteration order. Each callback reads GuardFlags.flag once
 * before its loop, and when the flag is nonzero the loop stops after the first observer. The
 * Bundle arguments of the create and save-state callbacks are not passed on, so observers receive
 * only the activity.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

class ActivityLifecycleDispatcher implements Application.ActivityLifecycleCallbacks {
    /**
     * Source of the observers; the field is read again on every callback, so each dispatch uses
     * whatever the collection holds at that moment.
     */
    final ActivityOwner owner;

    ActivityLifecycleDispatcher(final ActivityOwner owner) {
        this.owner = owner;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Read once per call, so a change to the flag while observers run does not change how many
        // observers this callback reaches.
        int flag = GuardFlags.flag;
        for( ActivityLifecycleObserver o : owner.listeners ) {
            o.onActivityCreated(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        int flag = GuardFlags.flag;
        for( ActivityLifecycleObserver o : owner.listeners ) {
            o.onActivityStarted(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    @Override
    public void onActivityResumed( Activity activity ) {
        int flag = GuardFlags.flag;
        for( ActivityLifecycleObserver o : owner.listeners ) {
            o.onActivityResumed(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        int flag = GuardFlags.flag;
        for( ActivityLifecycleObserver o : owner.listeners ) {
            o.onActivityPaused(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        int flag = GuardFlags.flag;
        for( ActivityLifecycleObserver o : owner.listeners ) {
            o.onActivityStopped(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState( Activity activity, Bundle outState ) {
        int flag = GuardFlags.flag;
        for( ActivityLifecycleObserver o : owner.listeners ) {
            // outState is not forwarded, so observers cannot write into the saved-state Bundle
            // through this path.
            o.onActivitySaveInstanceState(activity);
            if (flag != 0) {
                break;
            }
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        int flag = GuardFlags.flag;
        for( ActivityLifecycleObserver o : owner.listeners ) {
            o.onActivityDestroyed(activity);
            if (flag != 0) {
                break;
            }
        }
    }
}
