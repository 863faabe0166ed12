package com.apptimize;

/** A variant whose value is derived from another variable's (a nested value). */
public class DerivedVariant extends Variant {
    public DerivedVariant(String name, Object value) {
        super(name, value);
    }
}
