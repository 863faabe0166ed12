package com.apptimize;

import java.util.Map;

/**
 * Forwards custom attributes and tags of an event to another analytics library.
 */
public interface AttributeForwarder {
    boolean isEnabled();

    String getName();

    void invokeWithAttributes(String eventName, Map<String, String> attributes);

    void invokeWithTags(String eventName, String[] tags);
}
