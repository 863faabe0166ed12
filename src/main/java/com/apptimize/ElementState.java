/*
 * Each factory builds the attribute map for one target kind and passes the root view to the
 * constructor, which asks the ViewTracker for that view's wrapper node. The kinds are an
 * activity's class, a bound view's target class with its host activity's class, or an object's
 * class with an id. Serialising, refreshing and collecting nodes all go through that root, and
 * each gives an empty result or does nothing when no root view was given. applyState stores the
 * new ViewState before the root updates and refreshes, so getState already returns it during the
 * refresh.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/** A tracked activity, window or object: the parent node of the binding tree of its root view. */
class ElementState implements ExperimentNode {
    private static final String KIND = "";

    /**
     * Only one attribute map is ever added; collectPath hands out a copy so callers can't change
     * it.
     */
    private final List<ImmutableAttributeMap> path = new ArrayList<ImmutableAttributeMap>();
    private ViewState state;
    private final BindingNode root;

    private ElementState(ImmutableAttributeMap attributes, ViewState state, View rootView, Integer id, ViewTracker tracker) {
        this.path.add(attributes);
        this.state = state;
        this.root = rootView == null ? null : tracker.getOrCreateWrapper(rootView, this, id);
    }

    public static ElementState forActivity(Activity activity, ViewState state, ViewTracker tracker) {
        return new ElementState(AttributeMapFactory.create(KIND, activity.getClass(), null), state,
                ViewUtils.getActivityRootView(activity), null, tracker);
    }

    public static ElementState forView(ViewBinding view, Activity host, View instance, ViewState state, ViewTracker tracker) {
        return new ElementState(AttributeMapFactory.create(KIND, view.getTarget().getClass(),
                host == null ? null : host.getClass()), state, instance, null, tracker);
    }

    public static ElementState forObject(Object object, View view, Integer id, ViewState state, ViewTracker tracker) {
        // Only this factory passes an id, both into the attribute map and to the tracker.
        return new ElementState(AttributeMapFactory.createWithId(KIND, object.getClass(), null, id), state, view,
                id, tracker);
    }

    @Override
    public JSONObject toJson() {
        return root == null ? new JSONObject() : root.toJson();
    }

    /** Applies a new state to the tree: the views are updated and their bound values set again. */
    public void applyState(ViewState state) {
        this.state = state;
        if (root != null) {
            root.update();
            // Passes true to force the refresh, with a new empty dependency set.
            root.refreshIfDirty(true, new HashSet<ExperimentNode>());
        }
    }

    @Override
    public ViewState getState() {
        return state;
    }

    @Override
    public List<ImmutableAttributeMap> collectPath() {
        return new ArrayList<ImmutableAttributeMap>(path);
    }

    @Override
    public void refreshIfDirty(boolean forceRefresh, Set<ExperimentNode> dependencies) {
        if (root != null) {
            root.refreshIfDirty(forceRefresh, dependencies);
        }
    }

    @Override
    public void collectNodes(Set<ExperimentNode> nodes) {
        if (root != null) {
            nodes.add(root);
            root.collectNodes(nodes);
        }
    }
}
