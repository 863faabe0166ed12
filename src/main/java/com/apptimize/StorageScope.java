/*
 * Two storage scopes, primary and secondary, with no extra data.
 */
package com.apptimize;

public enum StorageScope {
    PRIMARY,
    SECONDARY
}
