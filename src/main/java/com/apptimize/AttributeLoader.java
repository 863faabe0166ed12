/*
 * Loads a value for the named attribute by passing itself and an empty holder to an
 * AttributeQuery, which runs through the executor's runSync; the holder's content is returned
 * afterwards.
 */
package com.apptimize;

import java.util.concurrent.atomic.AtomicReference;

final class AttributeLoader extends CachedValue<Object> {
    final String attributeName;
    
    AttributeLoader(final String attributeName) {
        this.attributeName = attributeName;
    }
    
    @Override
    public Object load() {
        final AtomicReference<Object> atomicReference = new AtomicReference<Object>(null);
        Apptimize.i.getExecutor().runSync(new AttributeQuery(this, atomicReference));
        return atomicReference.get();
    }
}
