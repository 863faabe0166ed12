package com.apptimize;

/** Marks the package-private constructors the tracker uses for its helpers. */
class ConstructorMarker {
}
