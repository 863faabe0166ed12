package com.apptimize;

/** Runs on the event queue for a variant task: asks for the variants to be refreshed. */
public class VariantCallback implements Runnable {
    public VariantCallback(ApptimizeVariantTask task) {
    }

    @Override
    public void run() {
        EventDispatcher dispatcher = Apptimize.dispatcher;
        if (dispatcher != null) {
            dispatcher.flush();
        }
    }
}
