package com.apptimize;

/** The address of the dashboard's live channel: given as a setting, or the one of the server region. */
public class ServerConfig {
    // hidden like the other literals: the live channel's address for each region
    private static final String[] REGION_URLS = {"", ""};

    final String url;

    public ServerConfig() {
        this(ApptimizeOptions.ServerRegion.DEFAULT);
    }

    public ServerConfig(ApptimizeOptions.ServerRegion region) {
        this(RegionOrdinalMap.regionOrdinals[region.ordinal()] == 2 ? REGION_URLS[1] : REGION_URLS[0]);
    }

    public ServerConfig(String url) {
        this.url = url;
    }
}
