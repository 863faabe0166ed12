/*
 * The three outcomes of a match: full, partial or none.
 */
package com.apptimize;

enum MatchResult {
    MATCHED, PARTIAL, NONE
}
