/*
 * A marker interface with a type parameter and no methods.
 */
package com.apptimize;

interface Serializer<T> {
}
