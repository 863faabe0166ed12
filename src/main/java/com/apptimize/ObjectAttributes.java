package com.apptimize;

import java.util.ArrayList;

/** The path of attribute maps that names an object of the tracker. */
class ObjectAttributes extends ArrayList<AttributeMap2> {
    ObjectAttributes(ViewTracker2 tracker, AttributeMap2 map) {
        add(map);
    }
}
