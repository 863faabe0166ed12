/*
 * When run, hands a set of metrics to the tracker's applyFilters, so the filters are applied on
 * whichever executor runs the task.
 */
package com.apptimize;

import java.util.Set;

class FiltersTask implements Runnable {
    final EventTracker tracker;
    final Set<Metric> filters;

    FiltersTask(EventTracker tracker, Set<Metric> filters) {
        this.tracker = tracker;
        this.filters = filters;
    }

    @Override
    public void run() {
        EventTracker.applyFilters(tracker, filters);
    }
}
