package com.apptimize;

/** Keeps the experiment the walk of its root visitor is in. */
public class ContextVisitor extends DefaultFilter {
    public MultiLevelVisitor root;
    Experiment current;

    public ContextVisitor() {
    }

    @Override
    public boolean accept(ExperimentSpec node) {
        current = null;
        return true;
    }

    @Override
    public boolean accept(Experiment node) {
        current = node;
        return true;
    }
}
