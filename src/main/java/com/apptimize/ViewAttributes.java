package com.apptimize;

import java.util.ArrayList;

/** The path of attribute maps that names a window view of the tracker. */
class ViewAttributes extends ArrayList<ImmutableAttributeMap> {
    ViewAttributes(ActivityViewTracker tracker, ImmutableAttributeMap map) {
        add(map);
    }
}
