package com.apptimize;

import java.util.ArrayList;

/** The path of attribute maps that names an activity of the tracker. */
class ActivityAttributes extends ArrayList<AttributeMap2> {
    ActivityAttributes(ViewTracker2 tracker, AttributeMap2 map) {
        add(map);
    }
}
