package com.apptimize;

/** Options for turning decoded drawables into Drawables; none are set so far. */
class DrawableOptions {
}
