/*
 * Runnable that posts one event to the owner's parent eventSink when run. The event carries a
 * snapshot of an ExperimentConfig, a snapshot of an ExperimentState, and the request-id map. All
 * three values are captured in final fields at construction, so the task can be built now and
 * executed later. The event name is decoded once in the static initializer.
 */
package com.apptimize;

import java.util.Map;

class ResultsDispatchTask implements Runnable {
    final ResultsHandler owner;

    final ExperimentConfig processedResultsV3;

    final ExperimentState newProcessedMetaData;

    /**
     * Raw map passed to the event without a snapshot call, unlike the other two values.
     */
    final Map clientProcessRequestIds;

    ResultsDispatchTask(ResultsHandler owner, ExperimentConfig processedResultsV3, ExperimentState newProcessedMetaData, Map clientProcessRequestIds) {
        this.owner = owner;
        this.processedResultsV3 = processedResultsV3;
        this.newProcessedMetaData = newProcessedMetaData;
        this.clientProcessRequestIds = clientProcessRequestIds;
    }

    @Override
    public void run() {
        // Snapshots are taken when run executes, not at construction, so they reflect the config
        // and state as they stand at that moment.
        owner.parent.eventSink.post(eventName,
                new Object[]{ExperimentConfig.snapshot(processedResultsV3), ExperimentState.snapshot(newProcessedMetaData), clientProcessRequestIds});
    }

    private static final String eventName;

    static {
        // Decode the obfuscated string
        char[] buf = "".toCharArray();
        int limit = buf.length;
        int pos = 0;
        while (pos < limit) {
            int mask;
            // Mask chosen by position modulo 5 from the five values below, the same cycling scheme
            // the other classes use with different values.
            switch (pos % 5) {
                case 0:
                    mask = 110;
                    break;
                case 1:
                    mask = 9;
                    break;
                case 2:
                    mask = 89;
                    break;
                case 3:
                    mask = 102;
                    break;
                default:
                    mask = 58;
                    break;
            }
            buf[pos] = (char) (buf[pos] ^ mask);
            pos++;
        }
        eventName = new String(buf).intern();
    }

}
