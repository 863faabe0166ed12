package com.apptimize;

import org.json.JSONObject;

/** A stored event: its id and its JSON form, which carries the id too. */
public class Event {
    // hidden like the other keys of the event store
    static final String ID_KEY = "";

    public long id;
    private final JSONObject data;

    public Event(long id, JSONObject data) {
        this.id = id;
        this.data = data;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject(data.toString());
        json.put(ID_KEY, id);
        return json;
    }

    public static long extractId(JSONObject json) {
        return json.optLong(ID_KEY, -1);
    }
}
