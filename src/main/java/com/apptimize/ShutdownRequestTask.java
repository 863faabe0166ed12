package com.apptimize;

import android.os.Message;

/** Tells the registry to stop every client of the app. */
class ShutdownRequestTask implements Runnable {
    final MessengerClient client;
    final Message message;

    ShutdownRequestTask(MessengerClient client, Message message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        MessengerClient.deliver(client, message);
    }
}
