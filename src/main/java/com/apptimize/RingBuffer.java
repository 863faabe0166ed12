/*
 * Keeps the most recent entries in a fixed array: add writes at head and wraps it to 0, marking
 * the buffer full on the first wrap, and snapshot walks from head to read the entries oldest
 * first. drain combines snapshot with reset. Every public method is synchronized on the instance,
 * so these steps never interleave.
 */
package com.apptimize;

import java.util.ArrayList;

/**
 * A fixed-size ring buffer that overwrites its oldest entries once it is full.
 */
public class RingBuffer<T> {
    /**
     * Capacity is fixed at construction; once full, each add overwrites the oldest slot.
     */
    private Object[] buffer;
    private boolean full = false;
    /**
     * Next slot to write; once the buffer is full, it is also the index of the oldest entry.
     */
    private int head = 0;

    public RingBuffer(int size) {
        buffer = new Object[size];
    }

    /**
     * With size 3, the third add moves head to 3, which sets full and wraps head to 0, so the
     * fourth add overwrites slot 0.
     */
    public synchronized void add(T log) {
        buffer[head] = log;
        head++;
        if (head == buffer.length) {
            full = true;
            head = 0;
        }
    }

    /**
     * Returns the buffered elements, oldest first, without clearing the buffer.
     */
    public synchronized ArrayList<T> snapshot() {
        boolean loggingEnabled = CachedValue.loggingEnabled;
        ArrayList<T> logs = new ArrayList<T>();

        // Until the first wrap the entries are 0..head-1 in order, and a full buffer with head 0
        // is already oldest first, so neither case needs the wrapped walk below.
        if (!full || head == 0) {
            int end = full ? buffer.length : head;
            for (int i = 0; i != end; ++i) {
                logs.add((T)buffer[i]);
                if (loggingEnabled) {
                    break;
                }
            }
            if (!loggingEnabled) {
                return logs;
            }
        }

        // Walks from head, wrapping at the array end, up to head-1. With length 4 and head 2 it
        // yields slots 2, 3, 0 and then 1.
        int start = head;
        int end = head;
        for (int i = start; i != end - 1; ++i) {
            if (i == buffer.length) {
                i = 0;
                if (i == end - 1) {
                    if (!loggingEnabled) {
                        break;
                    }
                }
            }
            logs.add((T) buffer[i]);
            if (loggingEnabled) {
                break;
            }
        }
        // The loop stops before the newest slot, so that slot is appended here.
        logs.add((T) buffer[end - 1]);
        return logs;
    }

    /**
     * Only moves the indices, so old references stay in the array until they are overwritten.
     */
    private synchronized void reset() {
        head = 0;
        full = false;
    }

    /**
     * Returns the buffered elements and empties the buffer.
     */
    public synchronized ArrayList<T> drain() {
        // The copy is taken before the indices reset, within one synchronized call, so no add can
        // fall between the two steps.
        ArrayList<T> snapshot = snapshot();
        reset();
        return snapshot;
    }
}
