package com.apptimize;

import android.net.TrafficStats;

/** Tags the SDK's sockets so that the platform counts their traffic apart. */
public class TrafficUtils {
    public static void setTrafficStatsTag() {
        TrafficStats.setThreadStatsTag((int) Thread.currentThread().getId());
    }
}
