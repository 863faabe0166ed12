/*
 * Interface exposing a Storage config, an EventWriter event queue, and a start method.
 */
package com.apptimize;

public interface ApptimizeComponent {

     Storage getConfig();


    void start();

    EventWriter getEventQueue();

}
