package com.apptimize;

/** Runs when an experiment's checksum still differs from the registry's after the grace period. */
class ChecksumCallback implements Runnable {
    final ChecksumTask task;

    ChecksumCallback(ChecksumTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.client.sender.post(EventType.CHECKSUM_MISMATCH, new MismatchReport(task.client, task.name, null,
                null, task.msgChecksum, task.myChecksum));
    }
}
