/*
 * Puts a VariantCallback built on this task onto the shared SDK event queue.
 */
package com.apptimize;

final class ApptimizeVariantTask extends SdkTask {
    @Override
    public void run() {
        Apptimize.instance.getEventQueue().enqueue(new VariantCallback(this));
    }
}
