package com.apptimize;

import android.graphics.drawable.Drawable;

/**
 * A node of a drawing: it belongs to a host, renders itself into a Canvas and resolves to a drawable.
 */
public abstract class Element {
    protected final Host host;

    public Element(Host host) {
        this.host = host;
    }

    public abstract void render(Canvas canvas);

    public abstract Drawable resolveDrawable(Element caller);

    public abstract String getLabel();
}
