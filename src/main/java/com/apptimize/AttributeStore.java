/*
 * Read-only keyed attributes: all entries, single values and two presence checks.
 */
package com.apptimize;

import java.util.Map;

public interface AttributeStore {

    Map<String,Object> getAll();

    Object getValue(String key);

    boolean containsKey(String key);

    boolean isSet(String key);
}
