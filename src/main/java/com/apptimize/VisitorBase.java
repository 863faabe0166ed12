/*
 * Each visit first runs the node through the added filters, all of which must accept it (an empty
 * list accepts everything), then asks the delegate, then walks the node's items. Because && stops
 * at the first refusal, the delegate never sees a node that a filter refused, and no children are
 * walked under a node the delegate refused. A visit returns true only when all three steps pass.
 * The filters list is the only state, and it is shared by every overload.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

/**
 * Walks a spec: a node is taken when every added filter accepts it; the delegate is then shown the
 * node, and the walk goes on into the node's children while the delegate accepts it.
 */
public class VisitorBase implements SpecVisitor, NodeFilter {
    /**
     * Asked only after every filter has agreed; its answer alone decides whether the walk enters
     * the node's children.
     */
    final NodeFilter delegate;
    /**
     * Filters are asked in the order they were added, and the first refusal stops the loop.
     */
    final List<NodeFilter> filters = new ArrayList<>();

    public VisitorBase(NodeFilter delegate) {
        this.delegate = delegate;
    }

    /** Adds a filter and returns this visitor, for chaining. */
    @SuppressWarnings("unchecked")
    public <V extends VisitorBase> V accept(NodeFilter filter) {
        filters.add(filter);
        return (V) this;
    }

    @Override
    public void addFilter(NodeFilter filter) {
        filters.add(filter);
    }

    /**
     * Each child is handed this visitor through its own accept. The children's results are
     * ignored, and true is returned so this call can end an && chain.
     */
    private boolean descend(Describable node) {
        for (Describable child : node.getAllItems()) {
            child.accept(this);
        }
        return true;
    }

    @Override
    public boolean visit(ExperimentSpec node) {
        return accept(node) && delegate.accept(node) && descend(node);
    }

    @Override
    public boolean visit(Experiment node) {
        return accept(node) && delegate.accept(node) && descend(node);
    }

    @Override
    public boolean visit(EventNode node) {
        return accept(node) && delegate.accept(node) && descend(node);
    }

    @Override
    public boolean visit(ViewNode node) {
        return accept(node) && delegate.accept(node) && descend(node);
    }

    @Override
    public boolean visit(BlockSpec node) {
        // The casts select the Enrollment overloads, so the filters and the delegate judge a
        // BlockSpec as an Enrollment.
        return accept((Enrollment) node) && delegate.accept((Enrollment) node) && descend(node);
    }

    @Override
    public boolean visit(VariantBase node) {
        // Here the casts select the Constants overloads for a VariantBase.
        return accept((Constants) node) && delegate.accept((Constants) node) && descend(node);
    }

    @Override
    public boolean visit(ConditionSpec node) {
        return accept(node) && delegate.accept(node) && descend(node);
    }

    @Override
    public boolean visit(GroupNode node) {
        return accept(node) && delegate.accept(node) && descend(node);
    }

    /**
     * Every accept overload has the same shape. It returns true when no filter has been added, and
     * otherwise returns false at the first filter that refuses, so later filters are not asked.
     */
    @Override
    public boolean accept(ExperimentSpec node) {
        for (NodeFilter filter : filters) {
            if (!filter.accept(node)) return false;
        }
        return true;
    }

    @Override
    public boolean accept(Experiment node) {
        for (NodeFilter filter : filters) {
            if (!filter.accept(node)) return false;
        }
        return true;
    }

    @Override
    public boolean accept(EventNode node) {
        for (NodeFilter filter : filters) {
            if (!filter.accept(node)) return false;
        }
        return true;
    }

    @Override
    public boolean accept(ViewNode node) {
        for (NodeFilter filter : filters) {
            if (!filter.accept(node)) return false;
        }
        return true;
    }

    @Override
    public boolean accept(Enrollment node) {
        for (NodeFilter filter : filters) {
            if (!filter.accept(node)) return false;
        }
        return true;
    }

    @Override
    public boolean accept(Constants node) {
        for (NodeFilter filter : filters) {
            if (!filter.accept(node)) return false;
        }
        return true;
    }

    @Override
    public boolean accept(ConditionSpec node) {
        for (NodeFilter filter : filters) {
            if (!filter.accept(node)) return false;
        }
        return true;
    }

    @Override
    public boolean accept(GroupNode node) {
        for (NodeFilter filter : filters) {
            if (!filter.accept(node)) return false;
        }
        return true;
    }
}
