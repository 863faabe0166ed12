package com.apptimize;

/**
 * A default filter that accepts every node. Override the methods for the
 * node types relevant to your filter to get a custom filter.
 */
public class DefaultFilter implements NodeFilter {
    @Override
    public boolean accept(ExperimentSpec node) {
        return true;
    }

    @Override
    public boolean accept(Experiment node) {
        return true;
    }

    @Override
    public boolean accept(EventNode node) {
        return true;
    }

    @Override
    public boolean accept(ViewNode node) {
        return true;
    }

    @Override
    public boolean accept(Enrollment node) {
        return true;
    }

    @Override
    public boolean accept(Constants node) {
        return true;
    }

    @Override
    public boolean accept(ConditionSpec node) {
        return true;
    }

    @Override
    public boolean accept(GroupNode node) {
        return true;
    }

    public static boolean enabled;
}
