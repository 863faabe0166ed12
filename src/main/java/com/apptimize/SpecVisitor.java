package com.apptimize;

/** Walks the nodes of an experiment spec; each node calls back the visit for its own kind. */
public interface SpecVisitor {
    boolean visit(ExperimentSpec node);

    boolean visit(Experiment node);

    boolean visit(EventNode node);

    boolean visit(ViewNode node);

    boolean visit(BlockSpec node);

    boolean visit(VariantBase node);

    boolean visit(ConditionSpec node);

    boolean visit(GroupNode node);

    void addFilter(NodeFilter filter);
}
