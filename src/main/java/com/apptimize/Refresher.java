package com.apptimize;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Something that refreshes itself, with the lifecycle listeners that follow it. */
public abstract class Refresher {
    public List<ActivityCallbacks> listeners = new CopyOnWriteArrayList<ActivityCallbacks>();

    abstract void refresh();
}
