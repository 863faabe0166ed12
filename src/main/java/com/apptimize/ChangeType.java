/*
 * The four kinds of change a tracked item can go through.
 */
package com.apptimize;

enum ChangeType {
    MODIFIED, ADDED, REMOVED, MOVED
}
