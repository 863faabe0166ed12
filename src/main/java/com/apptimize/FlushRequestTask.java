package com.apptimize;

import android.os.Message;

/** Asks the registry whether this client may flush; the answer reaches the client's listener. */
class FlushRequestTask implements Runnable {
    final MessengerClient client;
    final Message message;

    FlushRequestTask(MessengerClient client, Message message) {
        this.client = client;
        this.message = message;
    }

    @Override
    public void run() {
        MessengerClient.deliver(client, message);
    }
}
