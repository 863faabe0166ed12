package com.apptimize;

import org.json.JSONObject;

/** A node of the spec that carries a value (variables and actions), and the helpers for variable names. */
public class Constants {
    public static int guard;
    public static int flowFlag;

    /** The variable's name as log messages quote it. */
    public static String formatName(String variableName) {
        return '"' + variableName + '"';
    }

    /** Reads a stored variable back (the inverse of its toJson). */
    public static Constants fromJson(JSONObject json, AppContext context) {
        return Variant.fromJson(json);
    }

    /** The key of a dynamic variable: its type, nested type and name. */
    public static String buildKey(String type, String nestedType, String name) {
        return type + (nestedType == null ? "" : nestedType) + name;
    }
}
