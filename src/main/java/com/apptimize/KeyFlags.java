/*
 * One mutable static int, shared by every class of this package that reads or writes it.
 */
package com.apptimize;

class KeyFlags {
    public static int mode;
}
