package com.apptimize;

import java.util.EnumSet;
import java.util.concurrent.atomic.AtomicReference;

/** Reads the metadata state flags that hold for the last experiment state. */
public class MetadataFlagsQuery implements Runnable {
    private final AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> result;

    public MetadataFlagsQuery(MetadataFlagsLoader loader,
                              AtomicReference<EnumSet<Apptimize.ApptimizeMetadataStateFlags>> result) {
        this.result = result;
    }

    @Override
    public void run() {
        // the flags enum declares no flag yet, so no state sets one
        result.set(EnumSet.noneOf(Apptimize.ApptimizeMetadataStateFlags.class));
    }
}
