/*
 * Response handler for NetworkClient requests. Success and failure both store the connection in
 * the shared reference for the caller, and only success passes the body to the listener, if one is
 * set. Skipped and not-modified results leave the reference untouched.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicReference;

/** Hands the connection of a finished request back to the caller and its body to the listener. */
class ConnectionResultHandler implements ResponseHandler<String> {
    private final AtomicReference<HttpURLConnection> result;
    private final ConnectionListener listener;

    ConnectionResultHandler(NetworkClient client, AtomicReference<HttpURLConnection> result, ConnectionListener listener) {
        this.result = result;
        this.listener = listener;
    }

    @Override
    public void onSkipped() {
    }

    @Override
    public void onNotModified() {
    }

    @Override
    public void onSuccess(String body, HttpURLConnection connection) {
        result.set(connection);
        if (listener != null) {
            listener.onResponse(body);
        }
    }

    @Override
    public void onFailure(HttpURLConnection connection) {
        result.set(connection);
    }
}
