/*
 * Builds the child bindings of an adapter view by asking the ViewTracker to bind each visible item
 * at its adapter position.
 */
package com.apptimize;

import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

/** The binding of an adapter view: its children are items bound by their adapter position. */
public class AdapterViewWrapper extends ViewBinder {
    private final ViewTracker itemFactory;

    public AdapterViewWrapper(AdapterView view, ExperimentNode node, Integer tag, ViewTracker tracker) {
        super(view, node, tag, tracker);
        this.itemFactory = tracker;
    }

    @Override
    protected List<BindingNode> collectChildren() {
        List<BindingNode> children = new ArrayList<BindingNode>();
        View view = getViewRef().get();
        // If the referenced view is gone (null) or is not an adapter view, there are no children.
        if (!(view instanceof AdapterView)) {
            return children;
        }
        AdapterView<?> adapterView = (AdapterView<?>) view;
        int first = adapterView.getFirstVisiblePosition();
        for (int i = 0; i < adapterView.getChildCount(); i++) {
            View child = adapterView.getChildAt(i);
            if (itemFactory.isNotTargetView(child)) {
                // An item's position is the first visible position plus its child index; with the
                // first visible position at 10, the third child (i = 2) is bound as 12. Only
                // children that isNotTargetView accepts are bound.
                children.add(itemFactory.attachAdapterWrapper(child, this, first + i));
            }
        }
        return children;
    }
}
