/*
 * Base of SDK tasks, described by their runtime class name, with four shared static ints.
 */
package com.apptimize;

public abstract class SdkTask extends BaseTask {
    public static int count;
    public static int value;
    public static int encodeCount;
    public static int flowFlag;

    public SdkTask() {
    }

    public String getDescription() {
        return getClass().getName();
    }
}
