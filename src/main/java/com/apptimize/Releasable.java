package com.apptimize;

/** Something that lets go of what it holds. */
interface Releasable {
    void release();
}
