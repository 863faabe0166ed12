/*
 * A named variable with a default value and type names, all public fields.
 */
package com.apptimize;

public class ApptimizeVar<T> {
    public T defaultValue;
    public String name;
    public String type;
    public String nestedType;
}
