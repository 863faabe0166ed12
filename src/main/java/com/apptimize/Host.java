package com.apptimize;

/**
 * The owner of an Element: the element tree it belongs to.
 */
public class Host {
}
