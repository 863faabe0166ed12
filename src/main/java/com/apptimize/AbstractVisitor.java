package com.apptimize;

public abstract class AbstractVisitor implements SpecVisitor {
    public abstract void visit(Event event);

    @Override
    public boolean visit(ExperimentSpec visitable) {
        visit((Event)visitable);
        return true;
    }

    @Override
    public boolean visit(Experiment experiment) {
        visit((Event)experiment);
        return true;
    }

    @Override
    public boolean visit(EventNode visitable) {
        visit((Event)visitable);
        return true;
    }

    @Override
    public boolean visit(ViewNode viewNode) {
        visit((Event)viewNode);
        return true;
    }

    @Override
    public boolean visit(BlockSpec visitable) {
        visit((Event)visitable);
        return true;
    }

    @Override
    public boolean visit(VariantBase variant) {
        visit((Event)variant);
        return true;
    }

    @Override
    public boolean visit(ConditionSpec condition) {
        visit((Event)condition);
        return true;
    }

    @Override
    public boolean visit(GroupNode group) {
        visit((Event)group);
        return true;
    }
}
