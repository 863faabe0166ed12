package com.apptimize;

import java.util.Collections;
import java.util.HashSet;

/**
 * The names of the targets whose values are images; each gets a DrawableHelper in the image cache.
 * The names are hidden strings and stay empty.
 */
class KnownHosts extends HashSet<String> {
    private static final String[] HOSTS = {""};

    KnownHosts() {
        Collections.addAll(this, HOSTS);
    }
}
