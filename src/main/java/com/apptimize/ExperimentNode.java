/*
 * Node of a view-state tree that serializes to JSON, refreshes when dirty, gathers nodes and lists
 * attribute maps along its path.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface ExperimentNode {
    JSONObject toJson();

    void refreshIfDirty(boolean recursive, Set<ExperimentNode> targetSet);

    ViewState getState();

    void collectNodes(Set<ExperimentNode> visibleNodeTrees);

    List<ImmutableAttributeMap> collectPath();

}
