package com.apptimize;

/**
 * Takes the constants that carry a value: named variants and action nodes with an entry. As a setting it
 * answers what it decided for the node it was shown last.
 */
public class ValueFilter extends DefaultFilter implements BooleanSetting {
    private boolean taken;

    public ValueFilter() {
    }

    @Override
    public boolean get() {
        return taken;
    }

    @Override
    public boolean accept(Enrollment node) {
        taken = true;
        return true;
    }

    @Override
    public boolean accept(Constants node) {
        if (node instanceof Variant) {
            taken = ((Variant) node).getName() != null;
        } else {
            taken = node instanceof ActionNode && ((ActionNode) node).getEntry() != null;
        }
        return taken;
    }
}
