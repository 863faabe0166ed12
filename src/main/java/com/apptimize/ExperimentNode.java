package com.apptimize;

import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public interface ExperimentNode {
    JSONObject toJson();

    void collectSubtree(boolean recursive, Set<ExperimentNode> targetSet);

    ViewState getParent();

    void addTo(Set<ExperimentNode> visibleNodeTrees);

    List<AttributeMap2> getChildren();

}
