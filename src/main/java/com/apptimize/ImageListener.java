package com.apptimize;

import org.json.JSONObject;

import java.net.URI;

/** Asks the dashboard, over the live connection, for the images the image cache lacks. */
public class ImageListener {
    // hidden like the other message keys
    static final String KEY = "";
    static final String URL_KEY = "";

    private final ActivityViewTracker tracker;
    private final SyncManager syncManager;
    private volatile String key;

    public ImageListener(ActivityViewTracker tracker, SyncManager syncManager, Object settings, MainThreadDispatcher executor) {
        this.tracker = tracker;
        this.syncManager = syncManager;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** Tells the dashboard which key the images now belong to. */
    public void refresh() {
        if (isAvailable() && key != null) {
            JSONObject message = new JSONObject();
            message.put(KEY, key);
            syncManager.queueMessage(message);
        }
    }

    /** Images sent by the dashboard go to the image cache. */
    public void apply(JSONObject data) {
        tracker.resourceProvider.handleResponse(data);
    }

    public boolean isAvailable() {
        return syncManager != null && syncManager.isConnected();
    }

    public void requestImage(URI uri) {
        JSONObject message = new JSONObject();
        message.put(URL_KEY, uri.toString());
        syncManager.sendMessage(message);
    }
}
