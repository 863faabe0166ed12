/*
 * Completes every load request at once, ignoring its kind, payload and range.
 */
package com.apptimize;

public class NoopHandler implements PayloadFetcher {
    @Override
    public void loadRequest(CheckKind checkKind, Payload payload, Range range, Completion completion) {
        completion.complete();
    }
}
