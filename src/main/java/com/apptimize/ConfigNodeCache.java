/*
 * Holds the current configuration node and drives its refresh. The constructor builds a
 * ConfigScheduler, registers a ConfigUpdateHandler that asks the configuration manager to fetch,
 * and resets the scheduler, leaving it stopped. setConfig stores a node and starts the scheduler,
 * after which refreshIfEnabled and scheduleRefresh can trigger fetches. getLastUpdateTime reports
 * a checksum of the node's keys rather than a clock reading, or 0 when none can be given.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;

public class ConfigNodeCache implements ConfigStore {
    static final String TAG;
    final AtomicReference<ConfigNode> current = new AtomicReference<>();
    private final AtomicReference<ConfigNode> pending = new AtomicReference<>(null);
    private final AtomicInteger updateCount = new AtomicInteger(0);
    private final DatabaseProvider timeSource;
    private final ConfigScheduler scheduler;
    private final SdkContext sdk;
    private final boolean enabled;
    private static final String[] strings;

    static {
        // Decodes the string table.
        String[] decoded = new String[5];
        int index = 0;
        String source = "";
        int step = -1;
        next:
        while (true) {
            int current = step;
            char[] buffer = source.toCharArray();
            int limit = buffer.length;
            int position = 0;
            boolean decodeNext = limit == 1;
            while (true) {
                if (decodeNext) {
                    int at = position;
                    while (true) {
                        char ch = buffer[at];
                        int key;
                        switch (position % 5) {
                            case 0:
                                key = 118;
                                break;
                            case 1:
                                key = 107;
                                break;
                            case 2:
                                key = 83;
                                break;
                            case 3:
                                key = 40;
                                break;
                            default:
                                key = 90;
                                break;
                        }
                        buffer[at] = (char) (ch ^ key);
                        position++;
                        if (limit != 0) {
                            break;
                        }
                        at = limit;
                    }
                    decodeNext = false;
                    continue;
                }
                if (limit <= position) {
                    String value = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            decoded[index] = value;
                            index = 2;
                            source = "";
                            step = 1;
                            continue next;
                        case 1:
                            decoded[index] = value;
                            index = 3;
                            source = "";
                            step = 2;
                            continue next;
                        case 2:
                            decoded[index] = value;
                            index = 4;
                            source = "";
                            step = 3;
                            continue next;
                        case 3:
                            decoded[index] = value;
                            break next;
                        default:
                            decoded[index] = value;
                            index = 1;
                            source = "";
                            step = 0;
                            continue next;
                    }
                }
                decodeNext = true;
            }
        }
        // The five entries are the log texts used by setConfig, reset, scheduleRefresh and the
        // checksum warning.
        strings = decoded;
        TAG = ConfigNodeCache.class.getSimpleName();
    }

    public ConfigNodeCache(DatabaseProvider timeSource, SdkContext sdk, boolean enabled) {
        scheduler = new ConfigScheduler(this, timeSource, sdk);
        this.sdk = sdk;
        this.enabled = enabled;
        this.timeSource = timeSource;
        scheduler.register(ConfigScheduler.DEFAULT_SOURCE, new ConfigUpdateHandler(this, sdk));
        // The cache starts stopped: reset cancels any scheduled run and clears the started bit, so
        // no fetch runs until setConfig calls start.
        reset();
    }

    @Override
    public long getLastUpdateTime() {
        // With no configuration available the result is 0, the same value a checksum failure
        // gives.
        if (!sdk.getEnvironment().isConfigAvailable()) {
            return 0;
        }
        try {
            ConfigNode node = this.current.get();
            if (node == null) {
                // When no node is stored yet, this fixed value is returned instead of a checksum.
                return 334071097;
            }
            // The node's keys are turned into a list and checksummed, so the result depends only
            // on those keys.
            return CryptoUtil.checksumObject(ListConverter.convert(node.getKeys()));
        } catch (JSONException exception) {
            // A JSON failure is logged, reported as CONFIG_ERROR and gives 0.
            Logger.logWarning(TAG, strings[4], exception);
            sdk.getErrorReporter().report(EventType.CONFIG_ERROR, exception);
            return 0;
        }
    }

    @Override
    public void reset() {
        scheduler.reset();
        Logger.logVerbose(TAG, strings[2] + (getConfig() == null) + strings[1] + isEnabled());
    }

    @Override
    public void start() {
        scheduler.start();
    }

    @Override
    public void stop() {
    }

    void refreshIfEnabled() {
        if(sdk.getEnvironment().isActive()) {
            // Only runs in an active environment. The run waits 50 ms, replaces any refresh still
            // waiting, and is dropped if the scheduler has not been started.
            scheduler.refreshAfter(50);
        }
    }

    void scheduleRefresh() {
        // Asks for an immediate run on the scheduler thread, subject to the same started check.
        scheduler.requestRefresh(strings[3]);
    }

    protected ConfigNode getConfig() {
        return this.current.get();
    }

    protected void setConfig(ConfigNode node){
        Logger.logVerbose(TAG, strings[0] + isEnabled());
        // Both references and the counter are atomics, so readers on other threads see the new
        // node through getConfig and the checksum.
        this.current.set(node);
        this.pending.set(node);
        this.updateCount.incrementAndGet();
        // Starting here lets later refresh requests run; before the first setConfig they are
        // dropped.
        this.start();
    }

    boolean isEnabled() {
        return enabled;
    }
}
