/*
 * Holds one mutable static integer, zero until something sets it.
 */
package com.apptimize;

class ControlFlags {
    public static int value;
}
