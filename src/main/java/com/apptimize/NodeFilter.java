package com.apptimize;

/**
 * Decides for each node of an experiment spec whether a walk takes it (and goes on into its
 * children); collectors record the nodes they are shown.
 */
public interface NodeFilter {
    boolean accept(ExperimentSpec node);

    boolean accept(Experiment node);

    boolean accept(EventNode node);

    boolean accept(ViewNode node);

    boolean accept(Enrollment node);

    boolean accept(Constants node);

    boolean accept(ConditionSpec node);

    boolean accept(GroupNode node);
}
