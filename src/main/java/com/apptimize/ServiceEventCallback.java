package com.apptimize;

import org.json.JSONObject;

/**
 * The dashboard's messages to the view tracker. The live connection hands them on through the
 * MessageHandler members, each of which is one of these messages.
 */
interface ServiceEventCallback extends MessageHandler {
    void onResources(JSONObject data);

    void onSessionStart(JSONObject data);

    void onPageUpdate(JSONObject data);

    void onResume();

    void onRefresh(JSONObject data);

    void onPause();

    void onAction(JSONObject data);

    void onWysiwygAction(JSONObject data);

    @Override
    default void refresh() {
        onRefresh(null);
    }

    @Override
    default void receive(JSONObject message) {
        onSessionStart(message);
    }

    @Override
    default void accept(JSONObject message) {
        onRefresh(message);
    }

    @Override
    default void apply(JSONObject message) {
        onWysiwygAction(message);
    }

    @Override
    default void merge(JSONObject message) {
        onPageUpdate(message);
    }

    @Override
    default void load(JSONObject message) {
        onResources(message);
    }

    @Override
    default void handle(JSONObject message) {
        onAction(message);
    }
}
