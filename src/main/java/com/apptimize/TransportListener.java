package com.apptimize;

import org.json.JSONObject;

/** Hands the messages that come over the live channel to the {@link SyncManager}. */
class TransportListener {
    final SyncManager owner;

    TransportListener(SyncManager owner, Object marker) {
        this.owner = owner;
    }

    void onMessage(JSONObject message) {
        owner.handleMessage(message, owner.context);
    }
}
