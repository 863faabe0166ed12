/*
 * Keeps a server connection for an SDK session. It decides when the transport may connect, sends
 * each incoming JSON message, by its type field, to the config, the settings or a registered
 * MessageHandler, and builds the outgoing JSON messages. Four flags gate the connection: stopped,
 * autoSync, active and realtime. The setters change these under the instance lock; start()
 * connects only when all four allow it, and the other paths pause the transport. Outgoing messages
 * either go straight to the transport or through queueMessage, which holds them in a ring buffer
 * until an incoming message marks the session started and flushQueue sends them.
 */
package com.apptimize;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncManager implements SessionLifecycle {
    static final String TAG = SyncManager.class.getSimpleName();
    static int guard;

    /**
     * Filled once at class load by decodeAll; handleMessage and the send methods index into it for
     * JSON keys, type values and log text, so every index must match a position in this literal
     * array.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", ""
    });

    final String appKey;
    final String userId;
    final String deviceKey;
    private final String instanceId;
    final HttpTransport transport;
    final PollTimer flushTimer;
    private final ConfigManager settings;
    private final AppConfig config;
    private final TrackingLogger refreshTimer;
    SdkContext context;
    /**
     * Starts at construction time; adjustServerTime compares server dates against it.
     */
    final AtomicReference<Date> lastSyncTime = new AtomicReference<>(new Date());
    /**
     * Holds messages given to queueMessage before the session is marked started, with a capacity
     * argument of 10.
     */
    private final RingBuffer<JSONObject> pendingQueue = new RingBuffer<>(10);
    /**
     * Read and written only through the synchronized isStarted and setStarted.
     */
    private boolean started = false;
    MessageHandler listener;

    /**
     * Starts true, so start() does nothing until setActive(false) clears it.
     */
    private boolean active = true;
    private boolean autoSync;
    private boolean realtime;
    private boolean verbose;
    /**
     * Set only by forceStop and never cleared in this class, so once it is set, start() always
     * returns early.
     */
    private boolean stopped = false;
    /**
     * Limits the connect logging and the optional verbose log to the first start() that gets past
     * the gate.
     */
    private boolean initialized = false;

    public SyncManager(String appKey, String userId, String deviceKey, String instanceId, ServerConfig endpoint, AppConfig config, SdkContext context, boolean autoSync, boolean realtime, boolean verbose) {
        this.appKey = appKey;
        this.userId = userId;
        this.deviceKey = deviceKey;
        this.instanceId = instanceId;
        // The TransportListener wraps this instance, so transport callbacks come back here.
        transport = new HttpTransport(instanceId, endpoint, new TransportListener(this, null), context);
        this.config = config;
        this.settings = context.getConfigManager();
        // Must be assigned before the timer factories below run, since both read
        // context.getScheduler() from this field.
        this.context = context;
        this.autoSync = autoSync;
        this.realtime = realtime;
        this.verbose = verbose;
        refreshTimer = createRefreshTimer();
        flushTimer = createPollTimer();
        // Registered last, once every field is set.
        config.addListener(new ConfigListener(this, null));
    }

    // Each literal is masked with a repeating five-value XOR key
    private static String[] decodeAll(String[] encoded) {
        String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            // Each char is XORed with a key chosen by its position modulo 5; for example, position
            // 7 gives 7 % 5 = 2 and uses key 31. The results are interned.
            for (int pos = 0; pos < chars.length; pos++) {
                int key;
                switch (pos % 5) {
                    case 0:
                        key = 84;
                        break;
                    case 1:
                        key = 13;
                        break;
                    case 2:
                        key = 31;
                        break;
                    case 3:
                        key = 118;
                        break;
                    default:
                        key = 44;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ key);
            }
            decoded[index] = new String(chars).intern();
        }
        return decoded;
    }

    /**
     * Only delegates to start(), so it connects only when the gate there allows it.
     */
    public synchronized void resume() {
        start();
    }

    private synchronized void setStarted(boolean isStarted) {
        this.started = isStarted;
    }

    private synchronized boolean isStarted() {
        return started;
    }

    public void register(EventRegistrar registrar) {
        registrar.register(new ActivityTracker(this));
    }

    public void setListener(MessageHandler listener) {
        this.listener = listener;
    }

    /**
     * Returns the later of the server date and lastSyncTime in epoch ms. For example, with last
     * 1000 and server 1500 it calls setActive(true), which pauses the transport, and returns 1500.
     * With server 1000 the date is not after, so it returns 1000 and changes nothing.
     */
    public long adjustServerTime(Date serverDate) {
        Logger.verbose(TAG, STRINGS[59] + lastSyncTime.get().getTime() + STRINGS[60] + serverDate.getTime());

        if (serverDate.after(lastSyncTime.get())) {
            setActive(true);
            return serverDate.getTime();
        } else {
            return lastSyncTime.get().getTime();
        }
    }

    /**
     * True pauses the transport; false tries start(), which still needs stopped and autoSync false
     * and realtime true.
     */
    synchronized void setActive(boolean active) {
        Logger.verbose(TAG, STRINGS[62] + active);
        this.active = active;
        if (active) {
            pauseTransport();
        } else {
            start();
        }
    }

    public synchronized void setAutoSync(boolean autoSync) {
        // The early return keeps repeated calls with the same value from pausing or reconnecting
        // again.
        if (this.autoSync == autoSync) {
            return;
        }

        this.autoSync = autoSync;
        if (autoSync) {
            pauseTransport();
        } else {
            start();
        }
    }

    public synchronized void setRealtime(boolean realtime) {
        // Same early return as setAutoSync; turning realtime on tries to connect, and turning it
        // off pauses.
        if (this.realtime == realtime) {
            return;
        }

        this.realtime = realtime;
        if (realtime) {
            start();
        } else {
            pauseTransport();
        }
    }

    /**
     * Because stopped is never cleared, no later setter or resume can reconnect after this.
     */
    public synchronized void forceStop() {
        stopped = true;
        pauseTransport();
    }

    private void pauseTransport() {
        transport.pause();
    }

    private synchronized void start() {
        // For example, with realtime true but active still true, this returns without connecting.
        if (stopped || autoSync || active || !realtime) {
            return;
        }

        if (!initialized) {
            String connect = String.format(STRINGS[14], deviceKey);
            Logger.info(TAG, connect);
            if (verbose) {
                sendLog(STRINGS[13]);
            }
            Logger.debug(TAG, STRINGS[12] + instanceId);
            initialized = true;
        }

        transport.connect();
    }

    /**
     * Checks the type against STRINGS entries in a fixed else-if chain. Types that match nothing
     * are logged as errors and trigger a reconnect. Branches that need a listener log a notice and
     * drop the message when none is set.
     */
    public void handleMessage(JSONObject json, SdkContext context) {
        String type = json.optString(STRINGS[33]);
        if (type == null) {
            Logger.warn(TAG, STRINGS[21]);
            transport.reconnect();
        } else if (type.equals(STRINGS[37])) {
            config.reset();
            if (listener != null) {
                listener.refresh();
            }
        } else if (type.equals(STRINGS[25])) {
            handleError(json);
        } else if (type.equals(STRINGS[39])) {
            // unsupported always throws, so the exception leaves handleMessage and reaches whoever
            // delivered the message.
            unsupported(json);
        } else if (type.equals(STRINGS[23])) {
            onStop();
        } else if (type.equals(STRINGS[46])) {
            return;
        } else if (type.equals(STRINGS[49])) {
            if (settings != null) {
                settings.deactivate();
            } else {
                refreshTimer.log(STRINGS[41]);
            }
        } else if (type.equals(STRINGS[29])) {
            if (listener != null) {
                listener.receive(json);
            } else {
                Logger.notice(TAG, STRINGS[22]);
            }
        } else if (type.equals(STRINGS[31])) {
            if (listener != null) {
                listener.accept(json);
            } else {
                Logger.notice(TAG, STRINGS[47]);
            }
        } else if (type.equals(STRINGS[52])) {
            if (listener != null) {
                listener.apply(json);
            } else {
                Logger.notice(TAG, STRINGS[26]);
            }
        } else if (type.equals(STRINGS[51])) {
            if (listener != null) {
                listener.merge(json);
            } else {
                Logger.notice(TAG, STRINGS[50]);
            }
        } else if (type.equals(STRINGS[28])) {
            if (listener != null) {
                listener.load(json);
                listener.refresh();
            } else {
                Logger.notice(TAG, STRINGS[38]);
            }
        } else if (type.equals(STRINGS[27])) {
            // Marks the session started before flushing, so later queueMessage calls send directly
            // instead of buffering behind the drained messages.
            setStarted(true);
            Analytics.begin();
            flushQueue();
        } else if (type.equals(STRINGS[40])) {
            if (listener != null) {
                listener.handle(json);
            } else {
                Logger.notice(TAG, STRINGS[44]);
            }
        } else if (type.equals(STRINGS[24])) {
            try {
                // If the nested spec object is missing or malformed, or parsing or config.update
                // throws, the exception is logged and sendEvents is skipped.
                ExperimentSpec spec = ExperimentSpec.fromJson(json.getJSONObject(STRINGS[48]), context);
                config.update(spec);
                // The Range values are read after config.update, and the trailing -1 is passed as
                // is.
                sendEvents(spec.getViews(), new Range(config.getIdentity(), config.getAlias(), config.getLabel(), config.getProperties(), config.getScope(), Platform.getVersion(), -1));
            } catch (ConfigException e) {
                Logger.errorWithCause(TAG, STRINGS[32], e);
            } catch (JSONException e) {
                Logger.errorWithCause(TAG, STRINGS[53], e);
            }
        } else if (type.equals(STRINGS[45])) {
            sendKeys();
        } else if (type.equals(STRINGS[54])) {
            // Code 8 stops the transport for good through forceStop; any other code logs the
            // message and reconnects.
            if (json.optInt(STRINGS[36]) == 8) {
                forceStop();
                String model = "";
                // The critical log includes the transport's device id only when it differs from
                // DeviceIdProvider's id; otherwise it leaves it out.
                if (!DeviceIdProvider.getDeviceId().equals(transport.getDeviceId())) {
                    model = STRINGS[42] + transport.getDeviceId();
                }
                Logger.critical(TAG, STRINGS[35] + model + STRINGS[30]);
            } else {
                Logger.error(TAG, STRINGS[34] + json);
                transport.reconnect();
            }
        } else {
            Logger.error(TAG, STRINGS[43] + json);
            transport.reconnect();
        }
    }

    public void deactivate() {
        settings.deactivate();
    }

    public boolean isConnected() {
        return transport.isConnected();
    }

    /**
     * Wraps msg as the value of a second key next to a fixed first field and sends it at once,
     * whether or not the session is started. A JSON failure is logged and the message is dropped.
     */
    public void sendMessage(JSONObject msg) {
        JSONObject startMsg = new JSONObject();
        try {
            startMsg.put(STRINGS[56], STRINGS[58]);
            startMsg.put(STRINGS[57], msg);
            transport.send(startMsg);
        } catch (JSONException e) {
            Logger.warnWithCause(TAG, STRINGS[55], e);
        }
    }

    /**
     * Before started is set, messages wait in the buffer for flushQueue.
     */
    public void queueMessage(JSONObject msg) {
        if (isStarted()) {
            sendMessage(msg);
        } else {
            pendingQueue.add(msg);
        }
    }

    private void flushQueue() {
        // Sends each buffered message through sendMessage, in the order drain returns them.
        for (JSONObject msg : pendingQueue.drain()) {
            sendMessage(msg);
        }
    }

    public void handleError(JSONObject json) {
        try {
            // A missing message field logs a warning instead of the alert.
            String msg = json.getString(STRINGS[74]);
            String errorLog = STRINGS[72];
            Logger.alert(TAG, errorLog + msg);
        } catch (JSONException e) {
            Logger.warnWithCause(TAG, STRINGS[73], e);
        }
    }

    private void unsupported(JSONObject json) {
        throw new UnsupportedOperationException(STRINGS[61]);
    }

    /**
     * Only resets the config and does not touch the transport.
     */
    private void onStop() {
        config.reset();
    }

    /**
     * Goes straight through sendMessage, so unlike sendLog and sendTimestamp it is not buffered
     * before start.
     */
    public void sendEvent(String eventName, Metric metric, Map<String, Object> eventProperties) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[19], STRINGS[15]);
            msg.put(STRINGS[20], eventName);
            msg.put(STRINGS[18], metric.getKey());
            msg.put(STRINGS[17], new JSONObject(eventProperties));

            sendMessage(msg);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[16]);
        }
    }

    public void sendLog(String logMessage) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[66], STRINGS[64]);
            msg.put(STRINGS[65], logMessage);

            // Buffered until started, so a log sent from the first start() waits for the started
            // message.
            queueMessage(msg);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[63]);
        }
    }

    public void sendTimestamp(long timestamp) {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[68], STRINGS[69]);
            msg.put(STRINGS[71], timestamp);

            queueMessage(msg);
            // Marked after queueing, even when the message only went into the buffer.
            Trace.mark(STRINGS[67]);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[70]);
        }
    }

    /**
     * Events whose getVersion returns null are skipped, and the message is still sent when the
     * resulting array is empty.
     */
    public void sendEvents(List<EventSource> events, Range range) {

        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[11], STRINGS[10]);

            JSONArray arr = new JSONArray();
            for (EventSource event : events) {
                Long version = event.getVersion();

                if (version != null) {
                    arr.put(new AccessMarker(this, version, event, range));
                }
            }

            msg.put(STRINGS[9], arr);

            sendMessage(msg);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[8]);
        }
    }

    /**
     * Sends the keys of the config entries for SourceKey.current() straight to the transport,
     * without sendMessage's wrapper and without buffering.
     */
    public void sendKeys() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[5], STRINGS[4]);

            JSONArray arr = new JSONArray();
            for (String key : config.getEntries(SourceKey.current()).keySet()) {
                arr.put(key);
            }

            msg.put(STRINGS[6], arr);

            transport.send(msg);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[7]);
        }
    }

    @SuppressWarnings("unchecked")
    public void sendVariables() {
        try {
            JSONObject msg = new JSONObject();
            msg.put(STRINGS[78], STRINGS[75]);

            JSONArray varArr = new JSONArray();
            // Every registry value must be a List of ApptimizeVar; the cast is unchecked, and a
            // ClassCastException is not caught by the JSONException handler.
            for (Object vars : VariableRegistry.getAll().values()) {
                for (ApptimizeVar var : (List<ApptimizeVar>) vars) {
                    String type = VariableAccessor.getType(var);
                    Object defaultValue = VariableAccessor.getDefaultValue(var);

                    varArr.put(new VariableJson(this, var, type, defaultValue));
                }
            }

            msg.put(STRINGS[77], varArr);
            transport.send(msg);
        } catch (JSONException e) {
            Logger.warn(TAG, STRINGS[76]);
        }
    }

    /**
     * The delay is zero and the lifecycle callbacks are empty; the connection is driven by the
     * setters and incoming messages instead.
     */
    @Override
    public long getDelayMillis() {
        return 0L;
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    /**
     * Binds the timer to a method of this class that takes a Date, found by reflection. If the
     * lookup throws, the error is logged and null is returned, so flushTimer can be null.
     */
    private PollTimer createPollTimer() {
        PollTimer timer = null;
        try {

            timer = new ConfigBuilder(this).withMethod(STRINGS[1], SyncManager.class.getDeclaredMethod("", Date.class)).build(context.getScheduler());
        } catch (NoSuchMethodException e) {
            Logger.severeWithCause(TAG, STRINGS[0], e);
        }
        return timer;
    }

    /**
     * Same pattern with a no-argument method; a failed lookup leaves refreshTimer null, and
     * handleMessage's settings-null branch logs through it.
     */
    private TrackingLogger createRefreshTimer() {
        TrackingLogger timer = null;
        try {
            timer = new ResizeBuilder(this).withMethod(STRINGS[3], SyncManager.class.getDeclaredMethod("")).build(context.getScheduler());
        } catch (NoSuchMethodException e) {
            Logger.severeWithCause(TAG, STRINGS[2], e);
        }
        return timer;
    }
}
