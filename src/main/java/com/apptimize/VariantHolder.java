package com.apptimize;

/** Holds the id of a variant. */
public class VariantHolder {
    public final Long variantId;

    public VariantHolder(Long variantId) {
        this.variantId = variantId;
    }
}
