package com.apptimize;

public class VariableAccessor {

    /**
     * Returns the default value of the {@link ApptimizeVar}.
     * @param <T> The type of the variable, e.g.: {@link String}
     * @return The default value
     */
    static public <T> T getDefaultValue(ApptimizeVar<T> apptimizeVar) {
        return apptimizeVar.defaultValue;
    }

    /**
     * Returns the name of the {@link ApptimizeVar}.
     * @return The name of the variable
     */
    static public String getName(ApptimizeVar<?> apptimizeVar) {
        return apptimizeVar.name;
    }

    /**
     * Returns the type of the {@link ApptimizeVar}.
     * @return The type of the {@link ApptimizeVar}.
     */
    static public String getType(ApptimizeVar<?> apptimizeVar) {
        return apptimizeVar.type;
    }

    static public String getNestedType(ApptimizeVar<?> apptimizeVar) {
        return apptimizeVar.nestedType;
    }

    static public String getKey(ApptimizeVar<?> apptimizeVar) {
        return Constants.buildKey(apptimizeVar.type, apptimizeVar.nestedType, apptimizeVar.name);
    }
}
