package com.apptimize;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The app's side of the configuration: who it is (the parts of a Range), the spec the live session
 * sent, and the latest experiment state the dispatcher reported; listeners hear of each change.
 */
public class AppConfig implements ExperimentCallback {
    private final Object identity;
    private final Object label;
    private final Object properties;
    private final Object scope;
    private final List<SettingsListener> listeners = new CopyOnWriteArrayList<SettingsListener>();
    private final Set<ImmutableAttributeMap> bindings = Collections.newSetFromMap(new ConcurrentHashMap<ImmutableAttributeMap, Boolean>());
    private volatile ExperimentSpec current;
    private volatile ExperimentState state;

    /** A configuration with no identity of its own (for the parts that only follow its spec and state). */
    public AppConfig(Object identity, Object label, Object properties, Object scope) {
        this.identity = identity;
        this.label = label;
        this.properties = properties;
        this.scope = scope;
    }

    private void changed() {
        for (SettingsListener listener : listeners) {
            listener.onSettingsChanged();
        }
    }

    @Override
    public void onResult(int version, ExperimentConfig config, ExperimentState state, Map<Integer, Integer> overrides) {
        if (state != null) {
            this.state = state;
            changed();
        }
    }

    public void reset() {
        current = null;
        bindings.clear();
        changed();
    }

    public void update(ExperimentSpec spec) {
        current = spec;
        changed();
    }

    public Object getIdentity() {
        return identity;
    }

    public Object getAlias() {
        return UserId.current();
    }

    public Object getLabel() {
        return label;
    }

    public Object getProperties() {
        return properties;
    }

    public Object getScope() {
        return scope;
    }

    public Object getCurrent() {
        return current;
    }

    public void addListener(SettingsListener listener) {
        listeners.add(listener);
    }

    public void remove(List<ImmutableAttributeMap> bindings) {
        this.bindings.removeAll(bindings);
    }

    public void release(List<ImmutableAttributeMap> bindings) {
        if (this.bindings.removeAll(bindings)) {
            changed();
        }
    }

    public ConfigNode getConfigNode() {
        ExperimentState state = this.state;
        return state != null && state.getRoot() instanceof ConfigNode ? (ConfigNode) state.getRoot() : null;
    }

    public ExperimentState getExperimentState() {
        return state;
    }

    /** The variables of the latest state by name; empty before the first state. */
    public Map<String, ?> getEntries(Object sourceKey) {
        ExperimentState state = this.state;
        return state == null ? Collections.<String, Object>emptyMap() : state.getVariants();
    }
}
