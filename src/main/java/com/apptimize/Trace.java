/*
 * Appends trace records to a file in the app's internal files directory while tracing is enabled
 * and switched on. initialize stores the session, context, config and tracker and starts a
 * repeating one-second timer; activate must be called before anything is written, and deactivate
 * logs a last entry and closes the writer. The log helpers build a JSON object from their
 * arguments and pass it to writeRecord, which opens the file lazily and writes the object
 * pretty-printed, each piece prefixed with the session id and a running sequence number. All state
 * is static, so there is one trace per process.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates a log of app data and writes it to internal storage.
 */
public class Trace {
    static final String TAG = Trace.class.getSimpleName();

    /**
     * Set by initialize; writeRecord returns early while context is null, so nothing is written
     * before initialize has run with tracing on.
     */
    private static SdkContext session = null;
    private static Context context = null;

    private static AppConfig settings = null;
    private static ActivityViewTracker deviceInfo;

    /**
     * Set by activate and cleared by deactivate; each log method checks it before doing any work.
     */
    static boolean active = false;
    /**
     * Once true, sendMetadata skips logging the config node.
     */
    private static boolean metadataSent = false;
    static long lastSentTime = 0;

    /**
     * Created at most once; it stays null while tracing is disabled.
     */
    private static Timer flushTimer = null;
    private static OutputStreamWriter writer = null;

    /**
     * Incremented once per written piece, not once per record, and not reset when the writer is
     * reopened.
     */
    private static int sequenceNumber = 0;
    /**
     * Read from the session when the file is opened; it is 0 until then.
     */
    private static int sessionId = 0;

    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", ""
    });

    public static void initialize(
            final SdkContext session,
            final Context context,
            final AppConfig settings,
            final ActivityViewTracker deviceInfo) {
        // With tracing disabled nothing is stored and no timer starts.
        if (Settings.traceEnabled) {
            Trace.session = session;
            Trace.context = context;
            Trace.settings = settings;
            Trace.deviceInfo = deviceInfo;
            // The null check stops repeated initialize calls from starting a second timer; the
            // task first runs after one second and then every second.
            if (flushTimer == null) {
                flushTimer = new Timer();
                flushTimer.schedule(new MetadataFlushTask(), 1000, 1000);
            }
        }
    }

    public static void activate() {
        active = true;
    }

    public static synchronized void deactivate() {
        // The entry is logged before active is cleared, because every log path returns early once
        // active is false.
        logEntry(STRINGS[0]);
        active = false;
        if (writer != null) {
            try {
                // Close errors are ignored and writer is nulled in finally, so the next write
                // reopens the file in append mode.
                writer.close();
            } catch (IOException e) {
            } finally {
                writer = null;
            }
        }
    }

    public static void resetLastSentTime() {
        lastSentTime = 0;
    }

    public static void sendMetadata() {
        if (!Settings.traceEnabled) {
            return;
        }
        if (!active) {
            return;
        }

        Log.i(TAG, STRINGS[22]);

        // If toJson throws, the flag stays false, so a later call tries again.
        if (!metadataSent) {
            final ConfigNode configNode = settings.getConfigNode();
            if (configNode != null) {
                try {
                    logEvent(STRINGS[23], configNode.toJson());
                    metadataSent = true;
                } catch (JSONException e) {
                }
            }
        }

        final ExperimentState experimentState = settings.getExperimentState();
        if (experimentState != null) {
            logEventList(STRINGS[21], experimentState.getEntries());
        }

        deviceInfo.getLifecycleHandler().refresh();
    }

    /**
     * Records the time at which the given point was passed, to line the trace up with the dashboard.
     */
    public static void mark(final String label) {
        logValue(label, System.currentTimeMillis());
    }

    public static void logValue(final String tag, final Object value) {
        logValueWithExtras(tag, value, null, null);
    }

    public static void logValueWithExtras(final String tag, final Object value, final Object extra,
            final Object[] extras) {
        if (!Settings.traceEnabled) {
            return;
        }
        if (!active) {
            return;
        }

        // Null is replaced by a fixed string from the table, so it is still checked against the
        // markers below.
        final String valueString = value == null ? STRINGS[12] : value.toString();

        /*
         * Values containing these markers are not recorded.
         */
        if (valueString.contains(STRINGS[14]) || valueString.contains(STRINGS[13])) {
            return;
        }

        try {
            // The caller's tag is the JSON key; extras are keyed by their array index and null
            // elements are skipped, so {a, null, c} produces keys "0" and "2" only.
            JSONObject events = new JSONObject().put(tag, valueString);
            if (extra != null) {
                events.put("", extra.toString());
            }

            if (extras != null) {
                for (int i = 0; i < extras.length; ++i) {
                    if (extras[i] != null) {
                        events.put("" + i, extras[i].toString());
                    }
                }
            }

            writeRecord("", events);
        } catch (final JSONException e) {
            // If building the object fails, an empty object is still written, so every call that
            // gets past the checks produces a record.
            writeRecord("", new JSONObject());
        }
    }

    public static void logEvent(final String name, final Object value) {
        logEventWithExtras(name, value, null, null);
    }

    public static void logEventWithExtras(final String name, final Object value, final Object extra,
            final Object[] extras) {
        if (!Settings.traceEnabled) {
            return;
        }
        if (!active) {
            return;
        }

        final String valueString = value == null ? STRINGS[18] : value.toString();

        /*
         * Values containing these markers are not recorded.
         */
        if (valueString.contains(STRINGS[16]) || valueString.contains(STRINGS[17])) {
            return;
        }

        try {
            // Unlike logValue, this also records the calling thread's full stack trace as one
            // string.
            JSONObject events = new JSONObject()
                    .put(name, valueString)
                    .put(STRINGS[15], Arrays.toString(Thread
                            .currentThread().getStackTrace()));
            if (extra != null) {
                events.put("", extra.toString());
            }

            if (extras != null) {
                for (int i = 0; i < extras.length; ++i) {
                    if (extras[i] != null) {
                        events.put("" + i, extras[i].toString());
                    }
                }
            }

            writeRecord("", events);
        } catch (final JSONException e) {
            writeRecord("", new JSONObject());
        }
    }

    public static void logEntry(final String value) {
        if (!Settings.traceEnabled) {
            return;
        }
        if (!active) {
            return;
        }
        try {
            writeRecord("", new JSONObject()
                    .put(STRINGS[19], value)
                    .put(STRINGS[20], Arrays.toString(Thread
                            .currentThread().getStackTrace())));
        } catch (final JSONException e) {
            writeRecord("", new JSONObject());
        }
    }

    public static void logEventList(final String name, final List<ExperimentEntry> value) {
        if (!Settings.traceEnabled) {
            return;
        }
        if (!active) {
            return;
        }

        try {
            final JSONArray values = new JSONArray();
            // A null list throws NullPointerException, which is not caught here.
            for (final ExperimentEntry entry : value) {
                values.put(entry.toJson());
            }

            JSONObject events = new JSONObject()
                    .put(STRINGS[25], name)
                    .put(STRINGS[24], Arrays.toString(Thread
                            .currentThread().getStackTrace()))
                    .put(STRINGS[26], values);

            writeRecord("", events);
        } catch (final JSONException e) {
            writeRecord("", new JSONObject());
        }
    }

    /**
     * Synchronized on the class, as deactivate is, so writing and closing do not interleave and
     * each piece gets its own sequence number.
     */
    public static synchronized void writeRecord(final String prefix, final JSONObject data) {
        if (!Settings.traceEnabled) {
            return;
        }
        if (!active) {
            return;
        }

        if (context == null) {
            return;
        }

        final String header = "" + prefix + sessionId + "" + (sequenceNumber) + "";

        // The file is opened lazily on the first write, in append mode, so records from earlier
        // runs are kept; if opening fails the error is logged, writer stays null, this record is
        // dropped and the next call tries again.
        if (writer == null) {
            try {
                Logger.log(TAG, STRINGS[11] + context.getFilesDir().getAbsolutePath());
                final File destinationFile = new File(context.getFilesDir().getAbsolutePath(), STRINGS[10]);
                writer = new OutputStreamWriter(new FileOutputStream(destinationFile, true), STRINGS[4]);
                System.out.println(STRINGS[6] + writer + STRINGS[9] + destinationFile);

                sessionId = session.getSession().getId();
                // logEntry re-enters writeRecord; because writer is already set and the class lock
                // is reentrant, this session-start entry is written before the record that caused
                // the file to open.
                logEntry(STRINGS[5] + sessionId);
            } catch (final Exception e) {
                Logger.error(TAG, STRINGS[7], e);
            }
        }

        if (writer != null) {
            try {
                // data.toString(4) pretty-prints with a four-space indent; the text is split with
                // a pattern from the table and each piece becomes its own numbered record.
                for (final String line : data.toString(4).split(STRINGS[8])) {
                    final String record = "" + prefix + sessionId + "" + (sequenceNumber++) + STRINGS[2] + line;

                    if (writer != null) {
                        try {
                            // Errors are ignored one piece at a time, so a failed write does not
                            // stop the pieces after it.
                            writer.write(record + "\n");
                        } catch (final Exception e) {
                        }
                    }
                }

                try {
                    // Flushed after every record so the file holds each record as soon as it is
                    // written.
                    writer.flush();
                } catch (final Exception e) {
                }

            } catch (final JSONException e) {
                Logger.error(TAG, STRINGS[1] + prefix + STRINGS[3] + data, e);
            }
        }

        if (prefix.startsWith("")) {
            metadataSent = true;
        }

        if (!prefix.startsWith("")) {
            resetLastSentTime();
        }
    }

    // Strings are stored masked with a repeating five-value XOR key.
    private static String[] decodeAll(final String[] encoded) {
        for (int i = 0; i < encoded.length; ++i) {
            encoded[i] = decode(encoded[i]);
        }
        return encoded;
    }

    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] ^ mask(i));
        }
        return new String(chars).intern();
    }

    private static int mask(final int index) {
        // Same repeating scheme with different values; for example, index 9 uses the value for 9 %
        // 5 = 4, the default branch.
        switch (index % 5) {
            case 0:
                return 14;
            case 1:
                return 65;
            case 2:
                return 57;
            case 3:
                return 104;
            default:
                return 94;
        }
    }
}
