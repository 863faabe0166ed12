package com.apptimize;

/** Owns a resource that {@link ShutdownTask} releases and closes. */
class ResourceOwner {
    static String TAG = ResourceOwner.class.getSimpleName();

    interface Resource {
        void release(String name);

        void close();
    }

    Resource resource;
}
