/*
 * An abstract Runnable whose two public static counters are shared by every subclass.
 */
package com.apptimize;

public abstract class BaseTask implements Runnable {
    public static int counter;
    public static int count;
}
