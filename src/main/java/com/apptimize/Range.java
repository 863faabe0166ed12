package com.apptimize;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * What targeting conditions are evaluated against: the device and user facts, the user's custom
 * attributes, the settings of the spec's groups and the experiments by state. The with* methods
 * return copies with one more part.
 */
public class Range {
    /** The templates (values) that a spec's matching groups give. */
    public interface Configuration {
        Map<String, ?> getTemplates();
    }

    // hidden like the other keys: identity, alias, label, scope, version, spec version
    static final String[] KEYS = {"", "", "", "", "", ""};
    static final int VERSION = 4;
    private static final Configuration EMPTY = new Configuration() {
        @Override
        public Map<String, ?> getTemplates() {
            return Collections.emptyMap();
        }
    };

    private final Object identity;
    private final Object alias;
    private final Object label;
    private final Object properties;
    private final Object scope;
    private final Object version;
    private final int index;
    private final Integer specVersion;
    private final Object settings;
    private final Map<String, Set<String>> experiments;

    public Range(Object identity, Object alias, Object label, Object properties, Object scope, Object version, int index) {
        this(identity, alias, label, properties, scope, version, index, null, null, null);
    }

    private Range(Object identity, Object alias, Object label, Object properties, Object scope, Object version,
                  int index, Integer specVersion, Object settings, Map<String, Set<String>> experiments) {
        this.identity = identity;
        this.alias = alias;
        this.label = label;
        this.properties = properties;
        this.scope = scope;
        this.version = version;
        this.index = index;
        this.specVersion = specVersion;
        this.settings = settings;
        this.experiments = experiments;
    }

    public Range withVersion(int version) {
        return new Range(identity, alias, label, properties, scope, this.version, index, version, settings, experiments);
    }

    public Range withSettings(Object settings) {
        return new Range(identity, alias, label, properties, scope, version, index, specVersion, settings, experiments);
    }

    public Range withDeviceInfo(Map<String, Set<String>> experiments) {
        return new Range(identity, alias, label, properties, scope, version, index, specVersion, settings, experiments);
    }

    /** The user's custom attributes. */
    @SuppressWarnings("unchecked")
    public AttributeStore getAttributeStore() {
        final Map<String, Object> map = properties instanceof Map
                ? (Map<String, Object>) properties : Collections.<String, Object>emptyMap();
        return new AttributeStore() {
            @Override
            public Map<String, Object> getAll() {
                return Collections.unmodifiableMap(map);
            }

            @Override
            public Object getValue(String key) {
                return map.get(key);
            }

            @Override
            public boolean containsKey(String key) {
                return map.containsKey(key);
            }

            @Override
            public boolean isSet(String key) {
                return map.get(key) != null;
            }
        };
    }

    public Configuration getConfiguration() {
        return settings instanceof Configuration ? (Configuration) settings : EMPTY;
    }

    /** The device and user facts by their keys, over the custom attributes. */
    public Map<String, Object> getParameters() {
        Map<String, Object> map = new HashMap<>(getAttributeStore().getAll());
        Object[] facts = {identity, alias, label, scope, version, specVersion};
        for (int i = 0; i < facts.length; i++) {
            if (facts[i] != null) {
                map.put(KEYS[i], facts[i]);
            }
        }
        return map;
    }

    public Integer getIndex() {
        return index;
    }

    /** Experiment names by state; empty before the device info is added. */
    public Map<String, Set<String>> getExperiments() {
        return experiments == null ? Collections.<String, Set<String>>emptyMap() : experiments;
    }
}
