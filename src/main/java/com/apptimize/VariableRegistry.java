package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The app's declared variables by name (one name may be declared more than once). */
public class VariableRegistry {
    private static final Map<String, List<ApptimizeVar>> variables = new ConcurrentHashMap<String, List<ApptimizeVar>>();

    public static void register(ApptimizeVar var) {
        List<ApptimizeVar> list = variables.get(var.name);
        if (list == null) {
            list = new ArrayList<ApptimizeVar>();
            variables.put(var.name, list);
        }
        list.add(var);
    }

    public static Map<String, ?> getAll() {
        return variables;
    }
}
