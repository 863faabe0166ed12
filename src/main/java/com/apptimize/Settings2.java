package com.apptimize;

public abstract class Settings2 implements Runnable {
    public static int counter;
    public static int count;
}
