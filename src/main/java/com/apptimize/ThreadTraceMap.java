/*
 * A HashMap from a thread's id to its ThreadTrace.
 */
package com.apptimize;

import java.util.HashMap;

class ThreadTraceMap extends HashMap<Long, ThreadTrace> {
    ThreadTraceMap(Tracer tracer) {
    }
}
