package com.apptimize;

import java.util.ArrayList;

/** The path of attribute maps that names an activity of the tracker. */
class ActivityAttributes extends ArrayList<ImmutableAttributeMap> {
    ActivityAttributes(ActivityViewTracker tracker, ImmutableAttributeMap map) {
        add(map);
    }
}
