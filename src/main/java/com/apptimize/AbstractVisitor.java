/*
 * Routes every typed SpecVisitor callback into the single abstract visit(Describable), so a
 * subclass handles all spec node kinds in one method. Each typed overload casts its argument to
 * Describable, calls that shared handler and returns true.
 */
package com.apptimize;

public abstract class AbstractVisitor implements SpecVisitor {
    public abstract void visit(Describable event);

    @Override
    public boolean visit(ExperimentSpec visitable) {
        visit((Describable)visitable);
        return true;
    }

    @Override
    public boolean visit(Experiment experiment) {
        visit((Describable)experiment);
        return true;
    }

    @Override
    public boolean visit(EventNode visitable) {
        visit((Describable)visitable);
        return true;
    }

    @Override
    public boolean visit(ViewNode viewNode) {
        visit((Describable)viewNode);
        return true;
    }

    @Override
    public boolean visit(BlockSpec visitable) {
        visit((Describable)visitable);
        return true;
    }

    @Override
    public boolean visit(VariantBase variant) {
        visit((Describable)variant);
        return true;
    }

    @Override
    public boolean visit(ConditionSpec condition) {
        visit((Describable)condition);
        return true;
    }

    @Override
    public boolean visit(GroupNode group) {
        visit((Describable)group);
        return true;
    }
}
