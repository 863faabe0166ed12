package com.apptimize;

import java.util.ArrayList;

/** The path of attribute maps that names a window view of the tracker. */
class ViewAttributes extends ArrayList<AttributeMap2> {
    ViewAttributes(ViewTracker2 tracker, AttributeMap2 map) {
        add(map);
    }
}
