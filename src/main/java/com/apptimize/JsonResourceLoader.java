/*
 * Loader that parses a stream into a JSONObject with the client's config parser. Its file name
 * joins the given name, the client's auth key, a constant and a random non-negative number. The
 * query becomes the folder. Parse failures escape unchecked through a generic rethrow helper.
 */
package com.apptimize;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

class JsonResourceLoader extends ResourceLoader<org.json.JSONObject> {
    final NetworkClient networkClient;
    /**
     * Both constants are computed once, when the class loads.
     */
    private static final String[] STRINGS = { decode(""), decode("") };

    // Decodes an embedded string by XOR with a five-value key.
    private static String decode(String encoded) {
        // Each char is XORed with the key picked by its position mod 5, so position 7 uses the
        // case 2 key; the result is interned.
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 53;
                    break;
                case 1:
                    key = 10;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 50;
                    break;
                default:
                    key = 40;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public JsonResourceLoader(NetworkClient networkClient, String name, String query) {
        super(networkClient);
        this.networkClient = networkClient;
        // The int is widened to long before Math.abs, so even Integer.MIN_VALUE yields a
        // non-negative 2147483648 rather than staying negative.
        this.fileName = name+networkClient.authKey + STRINGS[1] + Math.abs((long) networkClient.random.nextInt());
        this.folder = query;
        this.defaultValue = STRINGS[0];
        // Whenever the runtime counter is non-zero, each construction also raises the shared
        // static retry count by one.
        if (RuntimeFlags.counter != 0) {
            NetworkClient.retryCount++;
        }
    }

    @Override
    public JSONObject parse(InputStream iStream) {
        try {
            return networkClient.config.parse(iStream);
        } catch (Throwable e) {
            // JSON parse errors are wrapped in IOException; any other throwable is rethrown as it
            // is, checked or not.
            throw rethrow(e instanceof JsonParseException ? new IOException(e) : e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
