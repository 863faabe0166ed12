package com.apptimize;

/** Sends the reports of the messengers off the threads that handle the messages. */
class ServiceSender {
    static final String TAG = ServiceSender.class.getSimpleName();

    void post(EventType type, Runnable task) {
        Logger.debug(TAG, String.valueOf(type));
        ThreadPools.threadPool.execute(task);
    }
}
