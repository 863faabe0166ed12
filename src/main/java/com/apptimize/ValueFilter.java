package com.apptimize;

/** Takes the constants that carry a value: named variants and action nodes with an entry. */
public class ValueFilter extends DefaultFilter {
    public ValueFilter() {
    }

    @Override
    public boolean accept(Constants node) {
        if (node instanceof Variant) {
            return ((Variant) node).getName() != null;
        }
        return node instanceof ActionNode && ((ActionNode) node).getEntry() != null;
    }
}
