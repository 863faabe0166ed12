package com.apptimize;

/** Asks the SDK's configuration manager to fetch the configuration for a cache. */
public class ConfigUpdateHandler implements Runnable {
    private final ConfigNodeCache owner;
    private final SdkContext sdk;

    public ConfigUpdateHandler(ConfigNodeCache owner, SdkContext sdk) {
        this.owner = owner;
        this.sdk = sdk;
    }

    @Override
    public void run() {
        ConfigManager manager = sdk.getConfigManager();
        if (manager != null && owner.isEnabled()) {
            manager.fetchConfig();
        }
    }
}
