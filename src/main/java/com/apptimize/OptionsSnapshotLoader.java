/*
 * Loads a map from Long keys to string-keyed maps by running an OptionsSnapshotQuery through
 * runSync; the query gets this loader, which holds the ApptimizeOptions.
 */
package com.apptimize;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

final class OptionsSnapshotLoader extends CachedValue<Map<Long, Map<String, Object>>> {
    final ApptimizeOptions options;
    
    OptionsSnapshotLoader(final ApptimizeOptions options) {
        this.options = options;
    }
    
    @Override
    public Map<Long, Map<String, Object>> load() {
        // Null unless the query stores a result.
        final AtomicReference<Map<Long, Map<String, Object>>> atomicReference = new AtomicReference<Map<Long, Map<String, Object>>>(null);
        Apptimize.i.getExecutor().runSync(new OptionsSnapshotQuery(this, atomicReference));
        return atomicReference.get();
    }
}
