/*
 * Forwards one captured Message for its client to MessengerClient.deliver when the task is run.
 */
package com.apptimize;

import android.os.Message;

class MessageForwardTaskC extends SdkTask {
    final MessengerClient client;
    final Message msg;

    MessageForwardTaskC(MessengerClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        MessengerClient.deliver(client, msg);
    }
}
