/*
 * Reports an exception through Logger when the current thread's stack disagrees with a captured
 * call stack. verifyCallStack walks the live stack and checks each frame that belongs to one of
 * the captured methods. Such a frame passes only if it is a frame of the expected method, no two
 * captured methods share class and name, and the matching captured method's frames do not repeat a
 * line number. The log tag and message fragments come from the static initializer at the end of
 * the class.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CallStackChecker {
    private static final String logTag;
    private static final String[] strings;


    /**
     * A frame matches when both its class name and its method name are equal to the method's.
     * Parameter types are not compared, so every overload with that name matches the same frames.
     */
    private static boolean matchesFrame(StackTraceElement frame, Method method) {
        return frame.getClassName().equals(method.getDeclaringClass().getName())
                && frame.getMethodName().equals(method.getName());
    }

    // Check whether two different methods in the list share declaring class and name.
    private static boolean hasDuplicateMethod(List<Method> methods) {
        boolean isLoggingEnabled = Flags2.loggingLevel != 0;
        Iterator<Method> i = methods.iterator();
        while (i.hasNext()) {
            Method a = i.next();
            Iterator<Method> j = methods.iterator();
            while (j.hasNext()) {
                Method b = j.next();
                // Skipping the case where a equals b stops a method from matching itself. Only two
                // distinct Method objects with the same class and name count as duplicates, for
                // example two overloads foo(int) and foo(String).
                if (!a.equals(b) || isLoggingEnabled) {
                    if (a.getDeclaringClass().equals(b.getDeclaringClass())
                            && a.getName().equals(b.getName())) {
                        return true;
                    }
                    if (isLoggingEnabled) {
                        break;
                    }
                }
            }
            if (isLoggingEnabled) {
                return false;
            }
        }
        return false;
    }

    // Check whether a line number is duplicated among the frames of the method in the stack trace.
    private static boolean hasRepeatedLine(StackTraceElement[] stackTrace, Method method) {
        boolean isLoggingEnabled = Flags2.loggingLevel != 0;
        Set<Integer> linesSeen = new HashSet<Integer>();
        for (StackTraceElement frame : stackTrace) {
            if (matchesFrame(frame, method)) {
                if (linesSeen.contains(frame.getLineNumber())) {
                    return true;
                }
                linesSeen.add(frame.getLineNumber());
            }
            if (isLoggingEnabled) {
                return false;
            }
        }
        return false;
    }

    // Logs every stack frame of one of the call stack's methods unless it is a frame of the
    // expected method, with no duplicate methods and no repeated line.
    public static void verifyCallStack(CapturedCallStack callStack, Method method) {
        boolean isLoggingEnabled = Flags2.loggingLevel != 0;
        List<Method> methods = callStack.getMethods();

        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (StackTraceElement frame : stackTrace) {
            for (Method callbackMethod : methods) {
                if (matchesFrame(frame, callbackMethod)) {

                    // ok starts false, so a frame of a captured method that is not the expected
                    // method is always reported. Only a frame of the expected method can pass, and
                    // only when both checks below hold.
                    boolean ok = false;
                    if (matchesFrame(frame, method)) {
                        ok = !hasDuplicateMethod(methods);
                        // The repeat check uses a fresh stack trace and the matched captured
                        // method. At this point that method has the same class and name as the
                        // expected one.
                        ok &= !hasRepeatedLine(Thread.currentThread().getStackTrace(), callbackMethod);
                    }

                    if (!ok) {
                        // The Exception is created here, so its stack trace is that of this call.
                        // The message joins strings[1], the call stack's name and strings[0].
                        Logger.reportException(logTag, strings[1] + callStack.getName() + strings[0], new Exception());
                    }
                }

                if (isLoggingEnabled) {
                    break;
                }
            }
            if (isLoggingEnabled) {
                break;
            }
        }
    }


    static {
        // String constants are stored XOR-ed with a repeating five-value mask.
        String[] encoded = {"", ""};
        // Character pos of each entry is XOR-ed with mask[pos % 5]. For example, at pos 7 the mask
        // index is 2, so the value used is 57.
        int[] mask = {27, 49, 57, 58, 116};
        String[] decoded = new String[2];
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                chars[pos] = (char) (chars[pos] ^ mask[pos % 5]);
            }
            // intern() returns the pooled instance, so equal decoded strings share one object.
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        logTag = CallStackChecker.class.getSimpleName();
    }

}
