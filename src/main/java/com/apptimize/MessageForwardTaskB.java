/*
 * Runs MessengerClient.deliver with the captured client and Message on the thread that executes
 * this task.
 */
package com.apptimize;

import android.os.Message;

class MessageForwardTaskB extends SdkTask {
    final MessengerClient client;
    final Message msg;

    MessageForwardTaskB(MessengerClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        MessengerClient.deliver(client, msg);
    }
}
