/*
 * Holds one global boolean flag that any package code may change; it starts false.
 */
package com.apptimize;

class Toggles {
    public static boolean state;
}
