package com.apptimize;

/** Flow flag of the lifecycle dispatcher's loops; zero lets every listener be called. */
class GuardFlags {
    static int flag;
}
