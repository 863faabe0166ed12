/*
 * Holds the Android context and the small services the SDK's parts reach through it: a timer on
 * the elapsed-realtime clock, diagnostics and reporters that write to the Logger, two tick
 * counters, and a component that reports the enabled flag. The timer, diagnostics and component
 * are single instances built with the object, while getReporter and getEventReporter build a new
 * reporter on each call. The config manager stays null until it is assigned from outside after
 * construction.
 */
package com.apptimize;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's service locator: the application context and the small services that the
 * components reach through it. {@link SdkContext} is the same thing under its other name.
 */
public class AppContext {
    static final String TAG = AppContext.class.getSimpleName();

    public interface Metrics {
        void mark();
    }

    public interface IssueReporter {
        void report(EventType type);
    }

    public interface Timer {
        long now();

        long elapsedSince(long start);
    }

    public interface Diagnostics {
        void record(Priority priority);

        void log(String category, String message, String details);

        void report(Priority priority, DisabledReason reason);
    }

    public interface Component {
        boolean isEnabled();
    }

    public interface EventReporter {
        void report(Priority priority, CertificateInfo info);
    }

    /** Counts the ticks of the timers built on it. */
    static final class MarkCounter implements Metrics {
        final AtomicInteger marks = new AtomicInteger();

        @Override
        public void mark() {
            marks.incrementAndGet();
        }
    }

    final Context context;
    /**
     * Volatile, so a change made on one thread is seen by the component's isEnabled on another; it
     * starts true.
     */
    volatile boolean enabled = true;
    ConfigManager configManager;
    /**
     * Two separate counters: getScheduler and getMetrics hand out different objects, so their
     * marks never mix.
     */
    final MarkCounter scheduler = new MarkCounter();
    final MarkCounter metrics = new MarkCounter();

    private final Timer timer = new Timer() {
        @Override
        public long now() {
            return SystemClock.elapsedRealtime();
        }

        @Override
        public long elapsedSince(long start) {
            // The difference of two elapsedRealtime readings in milliseconds, e.g. start 1000 read
            // when now is 1250 gives 250; this clock keeps counting through deep sleep.
            return now() - start;
        }
    };

    private final Diagnostics diagnostics = new Diagnostics() {
        @Override
        public void record(Priority priority) {
            Logger.info(TAG, String.valueOf(priority));
        }

        @Override
        public void log(String category, String message, String details) {
            // Message and details are joined with no separator, so "a" and "b" log as "ab"; the
            // category becomes the log tag.
            Logger.info(category, message + details);
        }

        @Override
        public void report(Priority priority, DisabledReason reason) {
            Logger.warn(TAG, priority + " " + reason);
        }
    };

    private final Component component = new Component() {
        @Override
        public boolean isEnabled() {
            // Reads the field on every call, so it follows later changes to enabled.
            return enabled;
        }
    };

    public AppContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public Metrics getScheduler() {
        return scheduler;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public IssueReporter getReporter() {
        // A new reporter object on every call, unlike the timer and diagnostics.
        return new IssueReporter() {
            @Override
            public void report(EventType type) {
                Logger.warn(TAG, String.valueOf(type));
            }
        };
    }

    public Timer getTimer() {
        return timer;
    }

    public Diagnostics getDiagnostics() {
        return diagnostics;
    }

    public Component getComponent() {
        return component;
    }

    public EventReporter getEventReporter() {
        return new EventReporter() {
            @Override
            public void report(Priority priority, CertificateInfo info) {
                Logger.debug(TAG, priority + " " + info);
            }
        };
    }
}
