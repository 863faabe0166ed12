package com.apptimize;

/**
 * The Canvas that the image cache hands out for one request; it collects what is drawn into it.
 */
class RequestSession extends Canvas {

    RequestSession(ImageCache cache, Object marker) {
    }
}
