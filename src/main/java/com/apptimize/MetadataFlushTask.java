package com.apptimize;

import java.util.TimerTask;

/**
 * Sends the trace metadata again once other records have been written since it was last sent.
 */
class MetadataFlushTask extends TimerTask {
    @Override
    public void run() {
        if (Trace.lastSentTime == 0) {
            Trace.lastSentTime = System.currentTimeMillis();
            Trace.sendMetadata();
        }
    }
}
