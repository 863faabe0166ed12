package com.apptimize;

import org.json.JSONObject;

/** A variable's value: its name and value; two variants with the same name and value are equal. */
public class Variant extends VariantBase {
    // hidden like the spec's other keys: name, value, derived
    private static final String[] KEYS = {"", "", ""};
    private final String name;
    private final Object value;

    public Variant(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    /**
     * A missing name gives null, because optString is given a null default. The value goes through
     * ListConverter. The flag under KEYS[2] defaults to false, so only a true flag builds a
     * DerivedVariant.
     */
    static Variant fromJson(JSONObject json) {
        String name = json.optString(KEYS[0], null);
        Object value = ListConverter.convert(json.opt(KEYS[1]));
        return json.optBoolean(KEYS[2]) ? new DerivedVariant(name, value) : new Variant(name, value);
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(KEYS[0], name);
        // wrap turns collections, maps and arrays into their JSON forms so the value can be
        // serialized.
        json.put(KEYS[1], JSONObject.wrap(value));
        // This flag is what lets fromJson rebuild a DerivedVariant rather than a plain Variant.
        json.put(KEYS[2], this instanceof DerivedVariant);
        return json;
    }

    @Override
    public boolean equals(Object o) {
        // The exact class check keeps equals symmetric: a Variant never equals a DerivedVariant,
        // even with the same name and value.
        if (!(o instanceof Variant) || o.getClass() != getClass()) {
            return false;
        }
        Variant other = (Variant) o;
        return ValueComparator.equalsNullSafe(name, other.name) && ValueComparator.equalValues(value, other.value);
    }

    @Override
    public int hashCode() {
        // The hash uses only the name, so equal variants hash alike whatever ValueComparator
        // counts as equal values.
        return name == null ? 0 : name.hashCode();
    }
}
