/*
 * Looks up the loader's attribute name in the app configuration's properties and stores the value
 * in the shared reference. When setup has not built the config, or the properties are not a Map,
 * the reference keeps its old value; a missing key stores null.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Reads the loader's custom attribute from the app's configuration. */
public class AttributeQuery implements Runnable {
    private final AttributeLoader loader;
    private final AtomicReference<Object> result;

    public AttributeQuery(AttributeLoader loader, AtomicReference<Object> result) {
        this.loader = loader;
        this.result = result;
    }

    @Override
    public void run() {
        AppConfig config = Apptimize.config;
        Object properties = config == null ? null : config.getProperties();
        if (properties instanceof Map) {
            result.set(((Map<?, ?>) properties).get(loader.attributeName));
        }
    }
}
