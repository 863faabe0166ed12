package com.apptimize;

/**
 * The trace state of one thread: its open frames and how many nested calls are suppressed.
 */
class ThreadTrace {
    final String threadName;
    final long threadId;
    int depth = 0;
    int suppressed = 0;
    final TraceFrame[] frames = new TraceFrame[Tracer.maxDepth];

    ThreadTrace(Tracer tracer, Long threadId, String threadName) {
        this.threadId = threadId;
        this.threadName = threadName;
    }
}
