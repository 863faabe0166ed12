package com.apptimize;

class TaskHolder {
    public Settings2 task;

    TaskHolder(Settings2 task) {
        this.task = task;
    }

    public volatile boolean running = false;
}
