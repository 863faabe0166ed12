/*
 * Runs each message for its MessengerClient on the given looper's thread.
 */
package com.apptimize;

import android.os.Looper;
import android.os.Message;

/** Receives the registry's answers for a {@link MessengerClient}. */
class HandlerWrapper extends android.os.Handler {
    final MessengerClient client;

    HandlerWrapper(MessengerClient client, Looper looper) {
        super(looper);
        this.client = client;
    }

    @Override
    public void handleMessage(Message msg) {
        // Dispatch runs synchronously on the looper's thread, and MessageDispatchTask can fall
        // back to the base Handler's handling through handleUnknown.
        new MessageDispatchTask(this, msg).run();
    }

    static void handleUnknown(HandlerWrapper wrapper, Message msg) {
        wrapper.handleUnknown(msg);
    }

    private void handleUnknown(Message msg) {
        super.handleMessage(msg);
    }
}
