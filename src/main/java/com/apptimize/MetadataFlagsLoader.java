/*
 * Loads metadata state flags through a MetadataFlagsQuery run with runSync, returning the set the
 * holder contains afterwards.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

final class MetadataFlagsLoader extends CachedValue<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> {
    @Override
    public EnumSet<Apptimize.ApptimizeMetadataStateFlags> load() {
        // Starts from an empty set, so if nothing is stored the result is no flags rather than
        // null.
        final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> atomicReference = new AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>>(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
        Apptimize.i.getExecutor().runSync(new MetadataFlagsQuery(this, atomicReference));
        return atomicReference.get();
    }
}
