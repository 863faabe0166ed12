package com.apptimize;

/** Marks the constructor of ServiceEventListener that the tracker uses. */
class ServiceEventAccess {
}
