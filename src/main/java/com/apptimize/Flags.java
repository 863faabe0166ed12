package com.apptimize;

import android.os.Message;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The timers of the app's experiments by name, shared by the messengers between processes; in the
 * process that hosts the registry, messages are handled in place. Also reads the tracker's stored state.
 */
public class Flags {
    public static int counter;
    public static int value;
    public static boolean alternate;
    public static boolean enabled;

    // hidden like the other keys of the stored tracking state
    static final String SEQUENCE_KEY = "";
    static final String TIMESTAMP_KEY = "";
    static final String ATTRIBUTES_KEY = "";
    static final String USER_KEY = "";

    private final ConcurrentHashMap<String, PollTimer> timers = new ConcurrentHashMap<String, PollTimer>();
    private volatile MessengerBridge host;

    /** Messages go straight to the given registry of this process from now on. */
    void attach(MessengerBridge host) {
        this.host = host;
    }

    public static long getSequence(JSONObject json) {
        return json.getLong(SEQUENCE_KEY);
    }

    public static long getTimestamp(JSONObject json) {
        return json.getLong(TIMESTAMP_KEY);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> getAttributes(JSONObject json) {
        JSONObject attributes = json.optJSONObject(ATTRIBUTES_KEY);
        return attributes == null ? new HashMap<String, Object>()
                : (Map<String, Object>) ListConverter.convert(attributes);
    }

    public static String getUserId(JSONObject json) {
        return json.isNull(USER_KEY) ? null : json.optString(USER_KEY, null);
    }

    public boolean handlesLocally() {
        return host != null;
    }

    public void handleChange(Message message) {
        host.sendMessage(message);
    }

    public void handleVerification(Message message) {
        host.sendMessage(message, false);
    }

    public PollTimer find(String expName) {
        return expName == null ? null : timers.get(expName);
    }

    /** The experiment's timer, made empty when the experiment has none yet. */
    public PollTimer getTimer(String experiment) {
        PollTimer timer = timers.get(experiment);
        if (timer == null) {
            timer = new PollTimer(null, new HashMap<String, java.lang.reflect.Method>(), null);
            PollTimer known = timers.putIfAbsent(experiment, timer);
            if (known != null) {
                timer = known;
            }
        }
        return timer;
    }
}
