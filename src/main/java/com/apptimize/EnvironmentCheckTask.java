/*
 * When the app component is enabled, this forces a configuration check. It raises the FORCE and
 * NOTIFY flags, fetches config only if none is loaded, and calls notifyChanged. It then lowers
 * FORCE. While the component is disabled the task does nothing.
 */
package com.apptimize;

class EnvironmentCheckTask extends SdkTask {
    private static final String LOG_MESSAGE = decode("");

    final ConfigManager manager;
    final AppContext env;

    // Strings are kept XOR-masked with a five-value rolling key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // i % 5 picks the key, so the same five keys repeat along the string, every fifth
            // character sharing one.
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 20;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 37;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Each character is changed in place, then the result is interned so equal texts share one
        // pooled String.
        return new String(chars).intern();
    }

    EnvironmentCheckTask(ConfigManager manager, AppContext env) {
        this.manager = manager;
        this.env = env;
    }

    @Override
    public void run() {
        if (!env.getComponent().isEnabled()) {
            return;
        }

        // PERSIST is set false here, and the closing updateFlags call does not pass it again.
        this.manager.updateFlags(
                ConfigFlags.FORCE, true,
                ConfigFlags.NOTIFY, true,
                ConfigFlags.PERSIST, false);
        // loaded is read once and reused below, so the final NOTIFY value matches what this run
        // saw.
        boolean loaded = this.manager.isConfigLoaded();
        if (!loaded) {
            Logger.info(ConfigManager.TAG, LOG_MESSAGE);
            this.manager.fetchConfig();
        }
        this.manager.notifyChanged();
        // NOTIFY ends as !loaded. A run that found config already loaded clears it, and a run that
        // had to fetch leaves it true.
        this.manager.updateFlags(
                ConfigFlags.FORCE, false,
                ConfigFlags.NOTIFY, !loaded);
    }
}
