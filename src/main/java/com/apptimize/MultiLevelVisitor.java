package com.apptimize;

/** Walks a spec through its filters for one user and tag, down to the variants. */
public class MultiLevelVisitor extends VisitorBase {
    final String userId;
    final String tag;

    public MultiLevelVisitor(String sdkUserId, String usedTag, VisitorPair descriptor) {
        super(descriptor);
        this.userId = sdkUserId;
        this.tag = usedTag;
    }
}
