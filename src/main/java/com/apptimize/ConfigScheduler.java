/*
 * Schedules runs of the registered update handlers on one daemon thread shared by all instances.
 * refreshAfter schedules a run after a delay and cancels the run still waiting, so a burst of
 * requests collapses into one. Requests made before start, or after reset, are dropped, and reset
 * also cancels the waiting run.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/** Runs the update handlers of a configuration cache when a refresh is asked for, once started. */
public class ConfigScheduler {
    public static Object DEFAULT_SOURCE = new Object();
    static final String TAG = ConfigScheduler.class.getSimpleName();
    private static ScheduledExecutorService executor;

    private final Map<Object, ConfigUpdateHandler> handlers = new ConcurrentHashMap<>();
    private volatile boolean started;
    private ScheduledFuture<?> pending;

    public ConfigScheduler(ConfigNodeCache owner, DatabaseProvider timeSource, SdkContext sdk) {
    }

    /**
     * Created lazily under the class lock; the thread is a daemon, so it does not keep the process
     * alive.
     */
    private static synchronized ScheduledExecutorService executor() {
        if (executor == null) {
            executor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, TAG);
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return executor;
    }

    public void register(Object source, ConfigUpdateHandler handler) {
        handlers.put(source, handler);
    }

    public synchronized void reset() {
        started = false;
        if (pending != null) {
            // cancel(false) lets a run already in progress finish.
            pending.cancel(false);
            pending = null;
        }
    }

    public void start() {
        started = true;
    }

    /** Runs the handlers after the delay, in place of a refresh still waiting; nothing before start. */
    public synchronized void refreshAfter(int millis) {
        if (!started) {
            return;
        }
        if (pending != null) {
            pending.cancel(false);
        }
        // The handler map is read when the task fires, so handlers registered after scheduling
        // still run.
        pending = executor().schedule(new Runnable() {
            @Override
            public void run() {
                for (ConfigUpdateHandler handler : handlers.values()) {
                    handler.run();
                }
            }
        }, millis, TimeUnit.MILLISECONDS);
    }

    public void requestRefresh(String reason) {
        // The reason is only logged; it does not change the refresh.
        Logger.verbose(TAG, reason);
        refreshAfter(0);
    }
}
