package com.apptimize;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The ids by which a hook backend names hooked methods to {@link Dispatcher}. */
class LongBoxer {
    private static final Map<Long, Method> methods = new ConcurrentHashMap<Long, Method>();
    private static final Map<Method, Long> ids = new ConcurrentHashMap<Method, Long>();

    /** The id of the method, given to the backend when it hooks the method. */
    static synchronized long idOf(Method method) {
        Long id = ids.get(method);
        if (id == null) {
            id = (long) ids.size() + 1;
            ids.put(method, id);
            methods.put(id, method);
        }
        return id;
    }

    static Method wrap(long id) {
        return methods.get(id);
    }
}
