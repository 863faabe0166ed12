package com.apptimize;

public class Dispatcher {
    /**
     * Passes the call on to {@link MethodHooks#invokeHooked}, wrapping the id first.
     * @param self Instance on which method is called, or null in case of a static method.
     * @param i Id of the call.
     * @param a0 0th argument to the method.
     * @param a1 1st argument to the method.
     * @param a2 2nd argument to the method.
     * @param a3 3rd argument to the method.
     * @param a4 4th argument to the method.
     * @param a5 5th argument to the method.
     * @param a6 6th argument to the method.
     * @param a7 7th argument to the method.
     * @param a8 8th argument to the method.
     */
    public static Object dispatch(Object self, long i, Object a0, Object a1, Object a2, Object a3, Object a4, Object a5, Object a6, Object a7, Object a8) {
        return MethodHooks.invokeHooked(self, LongBoxer.wrap(i), a0, a1, a2, a3, a4, a5, a6, a7, a8);
    }
}
