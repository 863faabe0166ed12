package com.apptimize;

/** The source of the tracker's view events; it runs on the tracker's executor and tells its listener. */
class ViewEventSource {
    private final Dispatcher3 executor;
    private final SdkContext context;
    private EventSourceListener listener;

    ViewEventSource(Dispatcher3 executor, SdkContext context) {
        this.executor = executor;
        this.context = context;
    }

    void setListener(EventSourceListener listener) {
        this.listener = listener;
    }
}
