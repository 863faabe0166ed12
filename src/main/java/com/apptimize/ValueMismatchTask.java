package com.apptimize;

/** Reports that a client's value of an experiment differs from the hosting process's value. */
class ValueMismatchTask implements Runnable {
    final String experiment;
    final String key;
    final Object[] args;
    final long enrollment;
    final long current;

    ValueMismatchTask(MessengerRegistry registry, String experiment, String key, Object[] args, long enrollment,
                      long current) {
        this.experiment = experiment;
        this.key = key;
        this.args = args;
        this.enrollment = enrollment;
        this.current = current;
    }

    @Override
    public void run() {
        MismatchReport.report(EventType.VALUE_MISMATCH, experiment, key, args, enrollment, current);
    }
}
