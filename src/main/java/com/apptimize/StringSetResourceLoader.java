/*
 * Copies each element of the parsed JSON array, as a string, into an insertion-ordered set, so
 * duplicates collapse and first order is kept. For example, ["a","b","a"] gives {a, b}. A null
 * array gives null.
 */
package com.apptimize;

import java.io.InputStream;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;

/** Loads a list of names (a JSON array of strings). */
class StringSetResourceLoader extends ResourceLoader<Set<String>> {
    StringSetResourceLoader(NetworkClient networkClient, String folder) {
        super(networkClient);
        this.fileName = folder;
        this.defaultValue = folder;
    }

    @Override
    public Set<String> parse(InputStream input) {
        JSONArray array = parseArray(networkClient, input);
        if (array == null) {
            return null;
        }
        Set<String> names = new LinkedHashSet<String>();
        for (int i = 0; i < array.length(); i++) {
            // optString gives a non-string element's text form and an empty string for a JSON
            // null.
            names.add(array.optString(i));
        }
        return names;
    }

    static JSONArray parseArray(NetworkClient client, InputStream input) {
        try {
            return client.parseArray(input);
        } catch (Throwable e) {
            // Any failure of the client's parse, checked or not, leaves here unchanged and
            // unwrapped.
            throw rethrow(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
