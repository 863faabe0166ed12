/*
 * Starts a plain new thread with the given name and body right away.
 */
package com.apptimize;

public class ThreadLauncher {
    public static void create(String name, Runnable body) {
        new Thread(body, name).start();
    }
}
