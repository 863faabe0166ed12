package com.apptimize;

/** Runs on the event queue for a fetched variant: flushes it as viewed. */
public class VariantResultCallback implements Runnable {
    private final VariantFetchTask task;

    public VariantResultCallback(VariantFetchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        new VariantFlushTask(new VariantHolder(task.variantId)).run();
    }
}
