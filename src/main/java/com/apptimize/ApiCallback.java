/*
 * Turns each outcome of a configuration fetch into the next step for the task's manager. A
 * successful result is handed on for parsing, and every other outcome finishes the fetch with
 * false.
 */
package com.apptimize;

import java.net.HttpURLConnection;

import org.json.JSONObject;

/** Hands the configuration fetched for a {@link UrlFetchTask} on to its manager. */
class ApiCallback implements ResponseHandler<JSONObject> {
    final UrlFetchTask task;

    ApiCallback(UrlFetchTask task) {
        this.task = task;
    }

    @Override
    public void onSkipped() {
        task.manager.finishFetch(false);
    }

    @Override
    public void onNotModified() {
        task.manager.finishFetch(false);
    }

    @Override
    public void onSuccess(JSONObject result, HttpURLConnection connection) {
        // Parsing runs as a separate task on the manager, carrying the response, its connection
        // and the task's URL hash.
        task.manager.execute(new ResponseParseTask(task.manager, result, connection, task.urlsHash));
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        task.manager.finishFetch(false);
    }
}
