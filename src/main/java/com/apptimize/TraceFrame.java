package com.apptimize;

/**
 * One open call or event of a thread's trace.
 */
class TraceFrame {
    EventType type;
    String description;
    long startNanos;

    TraceFrame(Tracer tracer, Object marker) {
    }
}
