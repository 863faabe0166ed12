package com.apptimize;

import java.util.List;

/** A node of an experiment spec. */
public interface Describable {
    /** Hands this node to the visitor's visit for its kind. */
    boolean accept(SpecVisitor visitor);

    /** The child nodes, never null. */
    List<Describable> getAllItems();
}
