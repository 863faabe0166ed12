/*
 * Messenger bridge whose logging, sending and recording calls do nothing; getMessenger builds one
 * Messenger over a new Handler on first use and reuses it.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

/**
 * Messenger stub.
 */
public class MessengerStub extends MessengerBridge {

    private Messenger messenger = null;

    @Override
    public void logEvent(String type, String className, Object... data) {
        // no-op
    }

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            // A no-argument Handler binds to the calling thread's Looper, so the first call must
            // come from a thread that has one.
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void sendMessage(Message msg) {
        // no-op
    }

    @Override
    public void sendMessage(Message msg, boolean includeSettings) {
        // no-op
    }

    @Override
    public void recordLong(String key, long value) {
        // no-op
    }
}
