package com.apptimize;

import java.util.List;

import org.json.JSONObject;

/**
 * Abstract base for configuration payloads that serialize to JSON and expose a type code, a key
 * list and ExperimentEntry actions. fromJson reads an integer type field and dispatches on it:
 * type 4 builds an ExperimentSpec, and any other type raises ConfigException. The key names used
 * for the lookup and for the error come from a static two-entry table. That table is decoded at
 * class load by XORing each character with a five-value mask cycle.
 */
public abstract class Payload {

    public static Payload fromJson(JSONObject json, SdkContext context) {
        // Any Throwable, including the checked JSONException from getInt on a missing or
        // non-integer field, is rethrown unchanged through sneakyThrow. Callers therefore see it
        // even though fromJson declares no checked exceptions.
        try {
            final int type = json.getInt(jsonKeys[0]);
            switch (type) {
                case 4:
                    return ExperimentSpec.fromJson(json, context);
                default:
                    throw new ConfigException(jsonKeys[1]);
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns normally; the throw keyword only satisfies the compiler's
            // need for a return value on this path.
            throw sneakyThrow(thrown);
        }
    }

    protected abstract JSONObject toJson();

    public abstract int getType();

    public abstract List<String> getKeys();

    public abstract List<ExperimentEntry> getActions();

    private static final String[] jsonKeys;

    static {
        // Decode the obfuscated strings
        String[] decoded = new String[2];
        String[] encoded = {"", ""};
        // Each entry is decoded on its own, and the mask position restarts at zero for every
        // string.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            int length = chars.length;
            int index = 0;
            while (index < length) {
                int mask;
                switch (index % 5) {
                    case 0:
                        mask = 33;
                        break;
                    case 1:
                        mask = 61;
                        break;
                    case 2:
                        mask = 95;
                        break;
                    case 3:
                        mask = 14;
                        break;
                    default:
                        mask = 98;
                        break;
                }
                chars[index] = (char) (chars[index] ^ mask);
                index++;
            }
            decoded[n] = new String(chars).intern();
        }
        jsonKeys = decoded;
    }

    // rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates without being
        // wrapped or checked.
        throw (T) thrown;
    }
}
