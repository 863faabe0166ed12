package com.apptimize;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/** The binding of a view that is a leaf of the tree: its children are not bound. */
public class ViewWrapperBase extends ViewBinder {
    public ViewWrapperBase(View view, ExperimentNode node, Integer tag, ViewTracker tracker) {
        super(view, node, tag, tracker);
    }

    @Override
    protected List<BindingNode> collectChildren() {
        return new ArrayList<BindingNode>();
    }
}
