package com.apptimize;

import java.util.List;

/** An experiment node of a spec: named, with the targeting conditions that must hold. */
public abstract class Experiment implements Describable {
    public abstract String getName();

    public abstract List<TargetingCondition> getTargeting();

    @Override
    public boolean accept(SpecVisitor visitor) {
        return visitor.visit(this);
    }
}
