package com.apptimize;

/**
 * Callbacks that receive updates and events.
 */
public interface ResultListener {

    void onUpdate(ObjectBinder update);

    void onEvent(ActivityLifecycleObserver event);

    void addListener(ActivityLifecycleObserver listener);

}
