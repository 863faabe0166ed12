package com.apptimize;

import java.lang.reflect.Method;

/** A tracked view in the tree of binding nodes. */
public interface BindingNode extends ExperimentNode {
    void refreshChildren();

    void rebind(ExperimentNode newNode, Integer newIndex);

    void freeze();

    void update();

    void rebuild();

    void bindHook(PropertyKey key, Method method);

    void runPrimaryBindings();

    void runSecondaryBindings();
}
