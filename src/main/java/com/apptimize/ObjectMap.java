/*
 * Keeps two maps over the same keys: element states and binding paths. With weakKeys both maps are
 * WeakHashMaps, so an entry lasts only while its key is strongly reachable elsewhere. Every method
 * synchronizes on the instance, so a reader never sees a map partway through a change.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/** The element states and binding paths of tracked objects, optionally held by weak keys. */
class ObjectMap<K> {
    private final Map<K, ElementState> states;
    private final Map<K, List<ImmutableAttributeMap>> bindings;

    ObjectMap(boolean weakKeys) {
        states = weakKeys ? new WeakHashMap<K, ElementState>() : new HashMap<K, ElementState>();
        bindings = weakKeys ? new WeakHashMap<K, List<ImmutableAttributeMap>>() : new HashMap<K, List<ImmutableAttributeMap>>();
    }

    public synchronized ElementState getState(K key) {
        return states.get(key);
    }

    public synchronized void putState(K key, ElementState state) {
        states.put(key, state);
    }

    public synchronized List<ImmutableAttributeMap> getBindings(K key) {
        return bindings.get(key);
    }

    public synchronized void putBindings(K key, List<ImmutableAttributeMap> list) {
        bindings.put(key, list);
    }

    public synchronized Collection<ElementState> getStates() {
        // The returned list is a copy, so callers can iterate without holding the lock and without
        // ConcurrentModificationException from later changes.
        return new ArrayList<ElementState>(states.values());
    }

    public synchronized Collection<K> getKeys() {
        // Keys are taken from the states map only, so a key that has bindings but no state is not
        // listed.
        return new ArrayList<K>(states.keySet());
    }

    public synchronized void remove(K key) {
        // Both maps are cleared for the key, which keeps them in step.
        states.remove(key);
        bindings.remove(key);
    }
}
