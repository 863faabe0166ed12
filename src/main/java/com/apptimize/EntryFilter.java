package com.apptimize;

import java.util.Map;

/** Tests an entry of a map. */
public interface EntryFilter {
    boolean test(Map.Entry<String, Object> entry);
}
