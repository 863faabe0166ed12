/*
 * Puts a VariantResultCallback built on this task, carrying its boxed Long variantId, onto the SDK
 * event queue.
 */
package com.apptimize;

final class VariantFetchTask extends SdkTask {
    final Long variantId;

    VariantFetchTask(Long variantId) {
        this.variantId = variantId;
    }

    @Override
    public void run() {
        Apptimize.instance.getEventQueue().enqueue(new VariantResultCallback(this));
    }
}
