/*
 * Base for value suppliers that, on construction, record a tag taken from Tracer.callerName(this).
 */
package com.apptimize;

public abstract class CachedValue<E> implements ValueSupplier<E>
{
    private String tag;
    public static boolean loggingEnabled;
    
    public CachedValue() {
        this.tag = Tracer.callerName(this);
    }
    
    public String getTag() {
        return this.tag;
    }
}
