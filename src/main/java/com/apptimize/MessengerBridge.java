/*
 * Abstract contract for sending Android Messages with or without a skipCheck flag, recording long
 * measurements under a key, logging named events with variadic data, and exposing a Messenger.
 */
package com.apptimize;

import android.os.Message;
import android.os.Messenger;

public abstract class MessengerBridge {

    abstract void sendMessage(Message message);

    abstract void sendMessage(Message message, boolean skipCheck);

    abstract void recordLong(String key, long measurement);

    abstract void logEvent(String eventName, String eventType, Object... eventData);

    abstract Messenger getMessenger();

}
