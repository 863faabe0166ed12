package com.apptimize;

/** The source of the tracker's view events; the tracker builds it on its executor and hands it its listener. */
class ViewEventSource {
    private EventSourceListener listener;

    ViewEventSource(MainThreadDispatcher executor, SdkContext context) {
    }

    void setListener(EventSourceListener listener) {
        this.listener = listener;
    }
}
