/*
 * All work goes through one Handler bound to the main Looper, so posted tasks run in posting order
 * on the main thread, even when posted from another thread. The activity is held weakly.
 * activityResumed sets it, activityDestroyed clears it, and submit reads it only when the task
 * runs, not when it is posted. clear drops every pending task and message.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import java.lang.ref.WeakReference;

/** Runs the view tracker's work on the main thread and knows the activity it works on. */
public class MainThreadDispatcher {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private WeakReference<Activity> current = new WeakReference<Activity>(null);

    public void checkThread() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Thrown for callers off the main thread. beforeExport and beforeApply rely on this to
            // demand main-thread callers.
            throw new IllegalStateException("");
        }
    }

    public void checkActivity(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("");
        }
    }

    public void beforeExport() {
        checkThread();
    }

    public void beforeApply() {
        checkThread();
    }

    public void post(Runnable task) {
        handler.post(task);
    }

    public void schedule(Runnable task) {
        handler.post(task);
    }

    public void postForView(View view, Runnable task) {
        handler.post(task);
    }

    /** Runs the task once the view is attached to a window. */
    public void postAttach(View view, final Runnable task) {
        if (view.isAttachedToWindow()) {
            handler.post(task);
            return;
        }
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The listener removes itself before posting, so a later detach and re-attach
                // never posts the task again; it runs at most once by this path.
                v.removeOnAttachStateChangeListener(this);
                handler.post(task);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    /** Runs the action on the activity last reported by the lifecycle, if it is still there. */
    public void submit(final BaseAction action) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Activity activity = current.get();
                if (activity != null) {
                    action.onActivity(activity);
                }
            }
        });
    }

    public void clear() {
        handler.removeCallbacksAndMessages(null);
    }

    public void activityResumed(Activity activity) {
        current = new WeakReference<Activity>(activity);
    }

    public void activityDestroyed(Activity activity) {
        // The identity check stops a destroyed older activity from clearing a newer one that
        // resumed in the meantime.
        if (current.get() == activity) {
            current = new WeakReference<Activity>(null);
        }
    }
}
