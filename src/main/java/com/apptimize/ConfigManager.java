/*
 * Coordinates configuration fetches. fetchConfig hands a UrlFetchTask over the url list to the
 * executor. scheduleRefresh and finishFetch count the answers still awaited, and finishFetch marks
 * the configuration loaded and, when NOTIFY is set, tells the change listener. One monitor guards
 * the flags, the active and loaded bits and the pending count. After deactivate, fetches start
 * only while FORCE is set.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import org.json.JSONObject;

/** Fetches the configuration from its urls on an executor, saves it through its tracker and announces changes. */
public class ConfigManager {
    public static String TAG = ConfigManager.class.getSimpleName();

    public interface ConfigTracker {
        void flush();

        void save(ExperimentSpec spec, String urlsHash, String version);
    }

    public interface ParseListener {
        void onParsed(JSONObject response);

        boolean isComplete();
    }

    public final SdkContext appContext;
    public final ConfigTracker tracker;
    public ParseListener listener;
    private final NetworkClient client;
    private final List<String> urls;
    private final Executor executor;
    private final SettingsListener changeListener;
    private final Set<ConfigFlags> flags = EnumSet.noneOf(ConfigFlags.class);
    private boolean active = true;
    private boolean loaded;
    private int pending;

    public ConfigManager(SdkContext appContext, NetworkClient client, List<String> urls, ConfigTracker tracker, Executor executor, SettingsListener changeListener) {
        this.appContext = appContext;
        this.client = client;
        this.urls = urls;
        this.tracker = tracker;
        this.executor = executor;
        this.changeListener = changeListener;
    }

    void execute(Runnable task) {
        executor.execute(task);
    }

    public synchronized void deactivate() {
        active = false;
    }

    /**
     * Flags are applied left to right, so a repeated flag takes its last value:
     * (NOTIFY,true,NOTIFY,false) leaves NOTIFY off.
     */
    public synchronized void updateFlags(ConfigFlags f1, boolean v1, ConfigFlags f2, boolean v2, ConfigFlags f3, boolean v3) {
        updateFlags(f1, v1, f2, v2);
        setFlag(f3, v3);
    }

    public synchronized void updateFlags(ConfigFlags f1, boolean v1, ConfigFlags f2, boolean v2) {
        setFlag(f1, v1);
        setFlag(f2, v2);
    }

    private void setFlag(ConfigFlags flag, boolean value) {
        if (value) {
            flags.add(flag);
        } else {
            flags.remove(flag);
        }
    }

    public synchronized boolean isConfigLoaded() {
        return loaded;
    }

    public synchronized void fetchConfig() {
        // Nothing starts while an answer is outstanding. Once inactive, only FORCE lets a fetch
        // through: active=false, FORCE set and pending=0 still fetches.
        if (pending > 0 || !active && !flags.contains(ConfigFlags.FORCE)) {
            return;
        }
        // The url list's hashCode, as a decimal string, is handed to the task together with the
        // list.
        execute(new UrlFetchTask(this, urls, client, String.valueOf(urls.hashCode())));
    }

    /** One more url's answer is awaited; no new fetch starts until it is in. */
    public synchronized void scheduleRefresh() {
        pending++;
    }

    /** One url's answer is in; announces the change once a new configuration was saved. */
    public void finishFetch(boolean success) {
        synchronized (this) {
            if (pending > 0) {
                // The check keeps the count at zero or above when finishes outnumber scheduled
                // refreshes.
                pending--;
            }
            if (success) {
                loaded = true;
            }
        }
        // The listener runs outside the lock, so it can call back into this manager without
        // holding the monitor during the callback.
        if (success) {
            notifyChanged();
        }
    }

    public void notifyChanged() {
        boolean notify;
        synchronized (this) {
            notify = flags.contains(ConfigFlags.NOTIFY);
        }
        if (notify && changeListener != null) {
            changeListener.onSettingsChanged();
        }
    }
}
