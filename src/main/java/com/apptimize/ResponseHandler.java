package com.apptimize;

import java.net.HttpURLConnection;

/** Gets the outcome of one request made by {@link NetworkClient}. */
public interface ResponseHandler<T> {
    void onSkipped();

    void onNotModified();

    void onSuccess(T result, HttpURLConnection connection);

    void onFailure(HttpURLConnection connection);
}
