package com.apptimize;

/** Checks, before a payload is used, that what it needs is there; answers through the completion. */
public interface Handler2 {
    void loadRequest(CheckKind kind, Payload payload, Range range, Completion completion);
}
