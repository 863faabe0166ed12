package com.apptimize;

/** Walks a spec through its filters and shows the nodes they let through to the target. */
public class FilteringVisitor extends VisitorBase {
    public FilteringVisitor(NodeFilter target) {
        super(target);
    }
}
