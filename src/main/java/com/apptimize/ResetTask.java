/*
 * Logs a fixed debug message, flushes the config manager's tracker, then calls notifyChanged on
 * the manager.
 */
package com.apptimize;

class ResetTask extends SdkTask {
    private static final String LOG_MESSAGE = decode("");

    final ConfigManager manager;

    // Strings are kept XOR-masked with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // The key index cycles through five values, so characters five positions apart use the
            // same key.
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 32;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Characters are replaced in place, and the result is interned so equal strings share one
        // instance.
        return new String(chars).intern();
    }

    ResetTask(ConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        Logger.debug(ConfigManager.TAG, LOG_MESSAGE);

        // The flush returns before notifyChanged runs, so anything triggered by the notification
        // comes after the tracker flush.
        manager.tracker.flush();
        manager.notifyChanged();
    }
}
