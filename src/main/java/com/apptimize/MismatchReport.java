package com.apptimize;

import java.util.Arrays;

/** Reports that the checksum of an experiment's state differs between this process and another. */
class MismatchReport implements Runnable {
    final String expName;
    final String method;
    final Object[] args;
    final long oldChecksum;
    final long newChecksum;

    MismatchReport(MessengerClient client, String expName, String method, Object[] args, long oldChecksum,
                   long newChecksum) {
        this.expName = expName;
        this.method = method;
        this.args = args;
        this.oldChecksum = oldChecksum;
        this.newChecksum = newChecksum;
    }

    @Override
    public void run() {
        report(EventType.CHECKSUM_MISMATCH, expName, method, args, oldChecksum, newChecksum);
    }

    /** Hands the mismatch to the error reporter of the running SDK, if there is one. */
    static void report(EventType type, String name, String method, Object[] args, long expected, long actual) {
        SdkContext sdk = Apptimize.sdk;
        if (sdk != null) {
            sdk.getErrorReporter().report(type, new IllegalStateException(
                    name + ' ' + method + ' ' + Arrays.toString(args) + ' ' + expected + ' ' + actual));
        }
    }
}
