/*
 * Holds a name and two checksums, msgChecksum and myChecksum. When run, it launches a thread
 * tagged with MessengerClient.TAG that runs a ChecksumCallback given this task.
 */
package com.apptimize;

class ChecksumTask extends SdkTask {
    final MessengerClient client;
    final String name;
    final long msgChecksum;
    final long myChecksum;

    ChecksumTask(MessengerClient client, String name, long msgChecksum, long myChecksum) {
        this.client = client;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        ThreadLauncher.create(MessengerClient.TAG, new ChecksumCallback(this));
    }
}
