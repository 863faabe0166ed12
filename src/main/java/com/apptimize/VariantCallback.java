package com.apptimize;

/** Runs on the event queue for a variant task: asks for the variants to be refreshed. */
public class VariantCallback implements Runnable {
    private final ApptimizeVariantTask task;

    public VariantCallback(ApptimizeVariantTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        EventDispatcher dispatcher = Apptimize.dispatcher;
        if (dispatcher != null) {
            dispatcher.flush();
        }
    }
}
