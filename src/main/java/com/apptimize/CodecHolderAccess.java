/*
 * An empty final class with no members or behaviour of its own.
 */
package com.apptimize;

final class CodecHolderAccess {
}
