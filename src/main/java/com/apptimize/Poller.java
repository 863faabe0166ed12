package com.apptimize;

/** Something that {@link PollTask} polls. */
interface Poller {
    void poll();
}
