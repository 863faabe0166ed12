package com.apptimize;

/** Checks, before a payload is used, that what it needs is there; answers through the completion. */
public interface PayloadFetcher {
    void loadRequest(CheckKind kind, Payload payload, Range range, Completion completion);
}
