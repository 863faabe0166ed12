package com.apptimize;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Keeps the tracked events until the server has them: writes them to the store in batches, posts them
// as one batch and hands the response to the tracker, which then removes them from the store (sync).
class EventUploader implements TrackingManager.Uploader {
    private final TrackingManager manager;
    private final String endpoint;
    private final EventBatch batch;
    private final List<JSONObject> queue = new ArrayList<>();
    private List<JSONObject> inFlight = new ArrayList<>();
    private boolean sending;
    private boolean stopped;

    EventUploader(TrackingManager manager, String endpoint) {
        this.manager = manager;
        this.endpoint = endpoint;
        this.batch = EventBatch.create(manager.storage, manager.sdk, ThreadPools.scheduledExecutor);
    }

    @Override
    public synchronized void stop() {
        stopped = true;
        batch.stopFlushing();
    }

    @Override
    public synchronized void add(JSONObject payload) {
        queue.add(payload);
        batch.add(new Event(Event.extractId(payload), payload));
    }

    // Events the store kept from an earlier launch: they go with the next batch.
    @Override
    public synchronized void addStored(List<JSONObject> payloads) {
        queue.addAll(0, payloads);
    }

    // Events not yet sent in the batch on its way.
    @Override
    public synchronized int pendingCount() {
        return queue.size() - inFlight.size();
    }

    @Override
    public synchronized void schedule() {
        if (stopped || sending || queue.isEmpty()) {
            manager.tracker.releaseFlush();
            return;
        }
        sending = true;
        inFlight = new ArrayList<>(queue);
        final List<JSONObject> batch = inFlight;
        manager.executor.execute(new Runnable() {
            @Override
            public void run() {
                send(batch);
            }
        });
    }

    private void send(List<JSONObject> batch) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(new JSONArray(batch).toString().getBytes(StandardCharsets.UTF_8));
            } finally {
                out.close();
            }
            if (connection.getResponseCode() / 100 == 2) {
                manager.tracker.processResponse(batch, connection);
                return;
            }
            Logger.logWarning(TrackingManager.TAG, String.valueOf(connection.getResponseCode()));
        } catch (Exception e) {
            Logger.logWarning(TrackingManager.TAG, endpoint, e);
        }
        if (connection != null) {
            connection.disconnect();
        }
        onBatchComplete();
    }

    // Drops the batch the server has and stores the events still waiting, in place of their older copies.
    // The event batch held nothing else: what it still holds was sent or is written here.
    @Override
    public synchronized void sync(EventWriter writer) {
        queue.removeAll(inFlight);
        inFlight = new ArrayList<>();
        List<Event> events = new ArrayList<>();
        for (JSONObject payload : queue) {
            events.add(new Event(Event.extractId(payload), payload));
        }
        synchronized (batch) {
            batch.clear();
        }
        writer.write(queue);
        writer.writeEvents(events);
    }

    @Override
    public void onBatchComplete() {
        synchronized (this) {
            inFlight = new ArrayList<>();
            sending = false;
        }
        manager.tracker.releaseFlush();
    }
}
