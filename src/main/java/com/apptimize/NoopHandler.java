package com.apptimize;

public class NoopHandler implements Handler2 {
    @Override
    public void loadRequest(CheckKind checkKind, Payload payload, Range range, Completion completion) {
        completion.complete();
    }
}
