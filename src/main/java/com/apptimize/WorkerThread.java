package com.apptimize;

import java.util.concurrent.CountDownLatch;

/** A named thread that runs its body once started, and again on each reload. */
public class WorkerThread extends Thread {
    public Thread thread;
    public long threadId;
    private final Runnable body;
    final CountDownLatch started = new CountDownLatch(1);

    public WorkerThread(Runnable body, String name) {
        super(name);
        this.body = body;
    }

    @Override
    public void run() {
        new ThreadStartTask(this, started).run();
    }

    public void reload() {
        body.run();
    }

    public void loop() {
        body.run();
    }
}
