package com.apptimize;

class CountersRunnable implements Runnable {
    final Counters counters;

    CountersRunnable(Counters counters) {
        this.counters = counters;
    }

    @Override
    public void run() {
        counters.run();
    }
}
