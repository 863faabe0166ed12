package com.apptimize;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/** Work that waits until the hooks are in place; {@link MethodHooks#initialize} runs it once they are. */
class StartupTasks {
    private static final Queue<Runnable> tasks = new ConcurrentLinkedQueue<Runnable>();

    static void add(Runnable task) {
        tasks.add(task);
    }

    static void run() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }
}
