/*
 * Declares no fields or methods and, being final, cannot be subclassed.
 */
package com.apptimize;

final class IdCounterAccess {
}
