/*
 * Passes a receiver, a reflected method and exactly eight arguments unchanged to
 * MethodHooks.invokeHooked, and returns its result.
 */
package com.apptimize;

import java.lang.reflect.Method;

public class InvokeBridge {
	public static Object invoke (final Object receiver, final Method method, final Object arg1, final Object arg2,
								 final Object arg3, final Object arg4, final Object arg5, final Object arg6,
								 final Object arg7, final Object arg8) {
		return MethodHooks.invokeHooked(receiver, method, arg1, arg2, arg3, arg4, arg5, arg6, arg7, arg8);
	}
}
