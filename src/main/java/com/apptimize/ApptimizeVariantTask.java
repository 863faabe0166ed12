package com.apptimize;

final class ApptimizeVariantTask extends Counters {
    @Override
    public void run() {
        Apptimize.instance.getEventQueue().enqueue(new VariantCallback(this));
    }
}
