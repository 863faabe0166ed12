package com.apptimize;

/** Posted to the SDK's events when the hooks report a fatal error. */
public class FatalErrorEvent {
}
