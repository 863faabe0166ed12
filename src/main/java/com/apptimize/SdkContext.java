/*
 * Extends AppContext with small interfaces that log errors and posted events, check for the main
 * thread, expose the device id and app version, and give a session id. The event log, session id,
 * thread checker and environment are made once per SdkContext and shared by all callers.
 * getEvents, getDevice, getErrorReporter and getSession build a new wrapper on each call, but
 * every Session wrapper reads the same stored id.
 */
package com.apptimize;

import android.content.Context;
import android.os.Looper;

import java.util.Random;

/** The same service locator as {@link AppContext}, with the parts the SDK's own components use. */
public class SdkContext extends AppContext {
    public interface ThreadChecker {
        void check();
    }

    public interface Events {
        void post(FatalErrorEvent event);
    }

    public interface Device {
        Object getId();

        Object getVersion();
    }

    public interface Environment {
        boolean isConfigAvailable();

        boolean isActive();

        void checkThread();
    }

    public interface ErrorReporter {
        void report(EventType type, Exception e);
    }

    public interface Session {
        int getId();
    }

    private final EventLog eventLog = new EventLog(null);
    /**
     * Drawn once per context from 0 to Integer.MAX_VALUE - 1, so it is never negative.
     */
    private final int sessionId = new Random().nextInt(Integer.MAX_VALUE);

    private final ThreadChecker threadChecker = new ThreadChecker() {
        @Override
        public void check() {
            // myLooper is null on threads without a looper, so the thread name is logged only when
            // the caller runs on the main thread itself.
            if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
                Logger.verbose(TAG, Thread.currentThread().getName());
            }
        }
    };

    private final Environment environment = new Environment() {
        @Override
        public boolean isConfigAvailable() {
            // Config counts as available as soon as the settings store singleton exists.
            return SettingsStore.getInstance() != null;
        }

        @Override
        public boolean isActive() {
            // Reads the context's enabled field on each call rather than copying it, so the answer
            // follows later changes.
            return enabled;
        }

        @Override
        public void checkThread() {
            threadChecker.check();
        }
    };

    public SdkContext(Context context) {
        super(context);
    }

    public ThreadChecker getThreadChecker() {
        return threadChecker;
    }

    public EventLog getEventLog() {
        return eventLog;
    }

    public Object getSettings() {
        return SettingsStore.getInstance();
    }

    public Events getEvents() {
        return new Events() {
            @Override
            public void post(FatalErrorEvent event) {
                Logger.error(TAG, String.valueOf(event));
            }
        };
    }

    public Device getDevice() {
        return new Device() {
            @Override
            public Object getId() {
                // Device id and version are looked up from the Android context on every call, not
                // cached.
                return ApptimizeUtils.getDeviceId(context);
            }

            @Override
            public Object getVersion() {
                return ApptimizeUtils.getAppVersionName(context);
            }
        };
    }

    public Environment getEnvironment() {
        return environment;
    }

    public ErrorReporter getErrorReporter() {
        return new ErrorReporter() {
            @Override
            public void report(EventType type, Exception e) {
                Logger.error(TAG, String.valueOf(type), e);
            }
        };
    }

    public Session getSession() {
        return new Session() {
            @Override
            public int getId() {
                return sessionId;
            }
        };
    }
}
