/*
 * Immutable composite key made of a name, two view classes and a variant id. Equality checks all
 * four fields and accepts nulls, so the key suits hash-based lookups.
 */
package com.apptimize;

class LookupKey {

    private final String name;
    private final Class<?> directViewType;
    private final Class<?> nativeViewType;
    private final Integer variantID;

    public LookupKey(String name, Class<?> directViewType, Class<?> nativeViewType, Integer variantID) {
        this.name = name;
        this.directViewType = directViewType;
        this.nativeViewType = nativeViewType;
        this.variantID = variantID;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        LookupKey lookupKey = (LookupKey) o;

        if (name != null ? !name.equals(lookupKey.name) : lookupKey.name != null) {
            return false;
        }
        if (directViewType != null ? !directViewType.equals(lookupKey.directViewType) : lookupKey.directViewType != null) {
            return false;
        }
        if (variantID != null ? !variantID.equals(lookupKey.variantID) : lookupKey.variantID != null) {
            return false;
        }
        return nativeViewType != null ? nativeViewType.equals(lookupKey.nativeViewType) : lookupKey.nativeViewType == null;
    }

    @Override
    public int hashCode() {
        int mode = KeyFlags.mode;
        int result = name != null ? name.hashCode() : 0;
        result = 31 * result + (directViewType != null ? directViewType.hashCode() : 0);
        result = 37 * result + (nativeViewType != null ? nativeViewType.hashCode() : 0);
        result = (41 * result) + (null != variantID ? variantID.hashCode() : 0);
        if (mode != 0) {
            SdkTask.value++;
        }
        return result;
    }
}
