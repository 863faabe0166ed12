package com.apptimize;

/** Walks a spec through its filters, down to the variants. */
public class MultiLevelVisitor extends VisitorBase {
    public MultiLevelVisitor(String sdkUserId, String usedTag, VisitorPair descriptor) {
        super(descriptor);
    }
}
