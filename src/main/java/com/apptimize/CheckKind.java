/*
 * Three check kinds; the constants here carry no behaviour of their own.
 */
package com.apptimize;

public enum CheckKind {
    IMMEDIATE,
    FRESH,
    CACHED
}
