package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * What the current configuration does to one node of the view tree: the actions and bindings of
 * the node itself (its set actions give the values its binding sets), and the targets further
 * down, each with the path of views still to match.
 */
public class ViewState {
    static final class Target {
        final List<ImmutableAttributeMap> path;
        final List<Action> actions;
        final List<Binding> bindings;

        Target(List<ImmutableAttributeMap> path, List<Action> actions, List<Binding> bindings) {
            this.path = path;
            this.actions = actions;
            this.bindings = bindings;
        }
    }

    private final Integer version;
    private final List<Target> targets;
    private final List<Action> actions;
    private final List<Binding> bindings;

    private ViewState(Integer version, List<Target> targets, List<Action> actions, List<Binding> bindings) {
        this.version = version;
        this.targets = targets;
        this.actions = actions;
        this.bindings = bindings;
    }

    /** The state of a view that nothing applies to. */
    public static ViewState empty() {
        return new ViewState(null, Collections.<Target>emptyList(), Collections.<Action>emptyList(),
                Collections.<Binding>emptyList());
    }

    /** The first state of the tracker, before any configuration. */
    public static ViewState create() {
        return new ViewState(0, Collections.<Target>emptyList(), Collections.<Action>emptyList(),
                Collections.<Binding>emptyList());
    }

    /** The state of the given version whose actions apply to the root view of each tracked element. */
    static ViewState forActions(Integer version, List<Action> actions) {
        List<ImmutableAttributeMap> anyView = new ArrayList<ImmutableAttributeMap>();
        anyView.add(new ImmutableAttributeMap(new HashMap<String, Object>()));
        List<Target> targets = new ArrayList<Target>();
        if (!actions.isEmpty()) {
            targets.add(new Target(anyView, actions, Collections.<Binding>emptyList()));
        }
        return new ViewState(version, targets, Collections.<Action>emptyList(), Collections.<Binding>emptyList());
    }

    public boolean isEmpty() {
        return targets.isEmpty() && actions.isEmpty() && bindings.isEmpty();
    }

    public List<Action> getActions() {
        return actions;
    }

    public List<Binding> getBindings() {
        return bindings;
    }

    public Integer getVersion() {
        return version;
    }

    /**
     * The state of the child described by the node: the targets whose next path element matches
     * the child either end there (their actions and bindings are the child's) or go on below it.
     */
    public ViewState forChild(ImmutableAttributeMap node, ViewContext context) {
        List<Target> childTargets = new ArrayList<Target>();
        List<Action> childActions = new ArrayList<Action>();
        List<Binding> childBindings = new ArrayList<Binding>();
        for (Target target : targets) {
            if (target.path.get(0).countMatches(node, context) < 0) {
                continue;
            }
            if (target.path.size() == 1) {
                childActions.addAll(target.actions);
                childBindings.addAll(target.bindings);
            } else {
                childTargets.add(new Target(target.path.subList(1, target.path.size()), target.actions,
                        target.bindings));
            }
        }
        context.setValues(childActions);
        return new ViewState(version, childTargets, childActions, childBindings);
    }
}
