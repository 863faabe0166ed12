package com.apptimize;

/**
 * The type of the event tracker's reference to itself (EventTracker.self). No code calls a member
 * through this name, so it declares none; the tracker's own members are in EventTracking.
 */
public interface Tracker2 {
}
