package com.apptimize;

import java.util.ArrayList;

/** The path of attribute maps that names an object of the tracker. */
class ObjectAttributes extends ArrayList<ImmutableAttributeMap> {
    ObjectAttributes(ActivityViewTracker tracker, ImmutableAttributeMap map) {
        add(map);
    }
}
