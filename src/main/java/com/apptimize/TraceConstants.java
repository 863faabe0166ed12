/*
 * Holds one static, mutable string that any class in the package can reassign.
 */
package com.apptimize;

class TraceConstants {
    static String skippedMethodName = "";
}
