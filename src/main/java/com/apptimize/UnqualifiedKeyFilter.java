package com.apptimize;

import java.util.Map;

/**
 * Accepts entries whose key yields no unqualified key.
 */

final class UnqualifiedKeyFilter implements EntryFilter {

    @Override public boolean test(Map.Entry<String, Object> entry) {
        return KeyQualifiers.DEFAULT.getUnqualifiedKey(entry.getKey()) == null;
    }
}
