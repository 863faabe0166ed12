/*
 * Joins two filters into one for every node kind, giving their logical AND.
 */
package com.apptimize;

/** Shows every node to both filters; takes it when both accept it. */
public class VisitorPair extends DefaultFilter {
    private final NodeFilter first;
    private final NodeFilter second;

    public VisitorPair(NodeFilter first, NodeFilter second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept(ExperimentSpec node) {
        // The non-short-circuit & calls second even when first refuses, so a filter that records
        // or counts what it sees is still shown the node. Every overload below works the same way.
        return first.accept(node) & second.accept(node);
    }

    @Override
    public boolean accept(Experiment node) {
        return first.accept(node) & second.accept(node);
    }

    @Override
    public boolean accept(EventNode node) {
        return first.accept(node) & second.accept(node);
    }

    @Override
    public boolean accept(ViewNode node) {
        return first.accept(node) & second.accept(node);
    }

    @Override
    public boolean accept(Enrollment node) {
        return first.accept(node) & second.accept(node);
    }

    @Override
    public boolean accept(Constants node) {
        return first.accept(node) & second.accept(node);
    }

    @Override
    public boolean accept(ConditionSpec node) {
        return first.accept(node) & second.accept(node);
    }

    @Override
    public boolean accept(GroupNode node) {
        return first.accept(node) & second.accept(node);
    }
}
