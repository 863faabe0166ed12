package com.apptimize;

/** A configured attribute value together with the source its other attributes are looked up in. */
class ConfigContainer {
    interface Lookup {
        Object lookup(String key);
    }

    public final Object attributeValue;
    public final Lookup attributeSource;

    ConfigContainer(Object attributeValue, Lookup attributeSource) {
        this.attributeValue = attributeValue;
        this.attributeSource = attributeSource;
    }
}
