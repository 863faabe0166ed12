/*
 * Invokes the mapped methods on the owner by reflection and stores the last arguments used for
 * each key. From those arguments it derives one checksum per key and a combined one. Both record
 * and send go through call. The scheduler is marked after each call. The tracker's update makes
 * the loader fold every stored entry into one checksum.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Calls the named methods bound to an owner and remembers the arguments of the last call of each,
 * so that the state they leave can be compared by checksum between the app's processes.
 */
public class PollTimer {
    static final String TAG = PollTimer.class.getSimpleName();

    public interface Tracked {
        void update();
    }

    private final Object owner;
    private final Map<String, Method> methods;
    private final AppContext.Metrics scheduler;
    final Map<String, Object[]> lastArgs = new ConcurrentHashMap<String, Object[]>();

    private final Loader loader = new Loader() {
        private volatile long checksum;

        @Override
        public void refresh() {
            long sum = 0;
            // The TreeMap copy is a snapshot in sorted key order, so the sum does not depend on
            // the hash map's order. For keys a and b with checksums 1 and 2, the sum is
            // (0*31+1)*31+2 = 33, and overflow wraps.
            for (Map.Entry<String, Object[]> entry : new TreeMap<String, Object[]>(lastArgs).entrySet()) {
                sum = sum * 31 + PollTimer.this.checksum(entry.getKey(), entry.getValue());
            }
            checksum = sum;
        }

        @Override
        public long getChecksum() {
            return checksum;
        }

        @Override
        public void invalidate() {
            lastArgs.clear();
            checksum = 0;
        }
    };

    private final Tracked tracker = new Tracked() {
        @Override
        public void update() {
            loader.refresh();
        }
    };

    PollTimer(Object owner, Map<String, Method> methods, AppContext.Metrics scheduler) {
        this.owner = owner;
        this.methods = methods;
        this.scheduler = scheduler;
    }

    private void call(String key, Object[] args) {
        Method method = methods.get(key);
        // An unknown key is logged and returns early, so nothing is stored and the scheduler is
        // not marked.
        if (method == null) {
            Logger.warn(TAG, key);
            return;
        }
        try {
            method.setAccessible(true);
            method.invoke(owner, args);
        } catch (ReflectiveOperationException | IllegalArgumentException e) {
            Logger.error(TAG, key, e);
        }
        // This runs whether or not the invoke threw. Null arguments are stored as an empty array.
        lastArgs.put(key, args == null ? new Object[0] : args);
        if (scheduler != null) {
            scheduler.mark();
        }
    }

    public Loader getLoader() {
        return loader;
    }

    public void record(String key, long time, Object[] args) {
        call(key, args);
    }

    public void send(String key, Object id, Object[] args) {
        call(key, args);
    }

    /** The checksum of the state the last local call of the key left; 0 if there was none. */
    public long evaluate(String key, Object[] args) {
        Object[] last = lastArgs.get(key);
        return last == null ? 0 : checksum(key, last);
    }

    public long checksum(String method, Object[] args) {
        // Masking keeps the low 32 bits as a non-negative long, so a hash of -1 becomes
        // 4294967295.
        return Arrays.deepHashCode(new Object[]{method, args}) & 0xffffffffL;
    }

    public Tracked getTracker() {
        return tracker;
    }
}
