/*
 * Logs each message at verbose level and forwards it, with the configuration's id, to a PollTimer
 * sink. Every log call builds a two-element payload: the message, then the varargs array as one
 * nested element.
 */
package com.apptimize;

public class TrackingLogger {
    private PollTimer sink;
    private Config config;
    static final String TAG = TrackingLogger.class.getSimpleName();
    private static final String[] STRINGS;

    static {
        // Decodes the string table: each char is XORed with a repeating key
        String[] encoded = {"", ""};
        int[] key = {79, 118, 8, 30, 67};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            char[] chars = encoded[i].toCharArray();
            for (int j = 0; j < chars.length; j++) {
                chars[j] = (char) (chars[j] ^ key[j % key.length]);
            }
            decoded[i] = new String(chars).intern();
        }
        STRINGS = decoded;
    }

    TrackingLogger(Config config, PollTimer sink) {
        this.config = config;
        this.sink = sink;
    }

    public void log(String message, Object... data)
    {
        Logger.verbose(TAG, STRINGS[1] + message);
        // data is wrapped as a single element rather than spread out, so the sink receives
        // {message, data}; when no varargs are given, data is an empty array, not null.
        sink.send(STRINGS[0], config.getId(), new Object[]{message, data});
    }
}
