/*
 * Passes its stored client and Message to MessengerClient.deliver, so delivery happens on
 * whichever thread runs this task.
 */
package com.apptimize;

import android.os.Message;

class MessageForwardTask extends SdkTask {
    final MessengerClient client;
    final Message msg;

    MessageForwardTask(MessengerClient client, Message msg) {
        this.client = client;
        this.msg = msg;
    }

    @Override
    public void run() {
        MessengerClient.deliver(this.client, this.msg);
    }
}
