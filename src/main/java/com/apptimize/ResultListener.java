package com.apptimize;

/**
 * Callbacks that receive updates and events.
 */
public interface ResultListener {

    void onUpdate(ObjectBinder update);

    void onEvent(ActivityListener2 event);

    void addListener(ActivityListener2 listener);

}
