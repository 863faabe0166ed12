/*
 * Value key built from a class, a label and a number, compared field by field with null-aware
 * equality.
 */
package com.apptimize;

class CacheKey {
    private final Class<?> type;
    private final String label;
    private final Integer number;

    public CacheKey(Class<?> type, String label, Integer number) {
        this.type = type;
        this.label = label;
        this.number = number;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CacheKey cacheKey = (CacheKey) o;

        // A field matches when both sides are null or equals() holds, and any mismatch returns
        // false at once.
        if (type != null ? !type.equals(cacheKey.type) : cacheKey.type != null) return false;
        if (label != null ? !label.equals(cacheKey.label) : cacheKey.label != null) return false;
        return !(number != null ? !number.equals(cacheKey.number) : cacheKey.number != null);

    }

    @Override
    public int hashCode() {
        int counter = ExperimentEntry.counter;
        // Uses the usual 31-multiplier mix over the same three fields that equals compares, so
        // equal keys hash alike, and a null field adds 0.
        int result = type != null ? type.hashCode() : 0;
        result = 31 * result + (label != null ? label.hashCode() : 0);
        result = 31 * result + (number != null ? number.hashCode() : 0);
        if (ControlFlags.value != 0) {
            counter++;
            ExperimentEntry.counter = counter;
        }
        return result;
    }
}
