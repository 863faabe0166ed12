package com.apptimize;

/** Gets the body of a successful {@link NetworkClient#fetch} request. */
public interface ConnectionListener {
    void onResponse(String body);
}
