/*
 * Interface for a receiver of JSON messages: a refresh step plus six entry points, each taking one
 * message.
 */
package com.apptimize;

import org.json.JSONObject;

public interface MessageHandler {
    void refresh();

    void receive(JSONObject message);

    void accept(JSONObject message);

    void apply(JSONObject message);

    void merge(JSONObject message);

    void load(JSONObject message);

    void handle(JSONObject message);
}
