/*
 * Three named modes; their ordinals run from 0 to 2 in the order declared.
 */
package com.apptimize;

enum Mode {
    PRIMARY, SECONDARY, TERTIARY
}
