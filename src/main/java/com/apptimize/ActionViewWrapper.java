package com.apptimize;

import android.view.View;

/** The binding of an item view of a container; it is named by its item position, which changes as views are reused. */
public class ActionViewWrapper extends ViewBinder {
    private static final String KIND = "";
    private Integer tag;

    public ActionViewWrapper(View view, ExperimentNode node, Integer tag, ViewTracker tracker) {
        super(view, node, tag, tracker);
        this.tag = tag;
    }

    public void updateTag(Integer tag) {
        this.tag = tag;
        update();
    }

    @Override
    protected ImmutableAttributeMap viewNode(View v) {
        return MapSanitizer.buildAttributes(v.getClass(), KIND, tag);
    }
}
