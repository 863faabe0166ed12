package com.apptimize;

/** Loads a value. */
public interface ValueSupplier<E> {
    E load();
}
