/*
 * Converts a DrawableState to and from a JSON object. toJson walks each state entry, storing its
 * state-set integers as an array and its drawable, rendered to a bitmap and serialized by the
 * DrawableHelper, with all entries under one top-level array. fromJson reads such an array back
 * and rebuilds a StateListDrawable entry by entry, setting flagged entries aside as a separate
 * list of state sets. Both directions rethrow a checked JSONException undeclared, so callers of
 * the interface see no checked exception.
 */
package com.apptimize;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StateListConverter implements JsonConverter<JSONObject, DrawableState> {

    private static final String TAG = StateListConverter.class.getSimpleName();

    /**
     * Static, so one instance is shared by every converter; it is built over DrawableHelper's
     * shared cache.
     */
    public static Flags2<JSONArray> cache = new ValueSource2<JSONArray>(DrawableHelper.sharedCache);

    /**
     * Set once in the constructor from the canvas; it handles the bitmap part of each entry in
     * both directions.
     */
    private DrawableHelper mapper;

    /**
     * Decoded once at class load; entries are read by fixed index as JSON keys and as a message,
     * so the order of the array matters.
     */
    private static final String[] STRINGS = decodeAll(new String[] {
            "", "", "", "", "", "", "", "", ""
    });

    public StateListConverter(final Canvas canvas) {
        mapper = DrawableHelper.from(canvas);
    }

    @Override
    public JSONObject toJson(final DrawableState value) {
        try {
            final JSONArray list = new JSONArray();

            // This inner catch turns a JsonException from the bitmap mapping into a BindException,
            // while the outer catch handles org.json's JSONException from the put calls.
            try {
                final int count = value.getStateCount();
                // getStateCount bounds the index, so a drawable with no states yields an empty
                // array rather than an error.
                for (int i = 0; i < count; ++i) {
                    final int[] states = value.getStateSet(i);
                    final Drawable state = value.getStateDrawable(i);

                    final JSONArray enabledStates = new JSONArray();
                    for (final int stateValue : states) {
                        enabledStates.put(stateValue);
                    }

                    final JSONObject jo = new JSONObject();
                    jo.put(STRINGS[8], enabledStates);
                    // The drawable is flattened to a bitmap first, so only its rendered pixels
                    // reach the JSON, not its drawable type.
                    jo.put(STRINGS[5], mapper.toJson(BitmapUtil.toBitmap(state)));
                    list.put(jo);
                }
            } catch (final JsonException e) {
                throw new BindException(STRINGS[6]);
            }

            final JSONObject jo = new JSONObject();
            jo.put(STRINGS[7], list);

            return jo;
        } catch (final JSONException e) {
            // The throw keyword only gives the compiler a path that ends the method; sneakyThrow
            // itself throws the original exception.
            throw sneakyThrow(e);
        }
    }

    @Override
    public DrawableState fromJson(final JSONObject value) {
        try {
            final JSONArray states = value.getJSONArray(STRINGS[3]);

            final StateListDrawable stateList = new StateListDrawable();

            // Collects flagged state sets in the order they appear in the JSON.
            final List<int[]> defaults = new ArrayList<int[]>();

            for (int i = 0; i < states.length(); ++i) {
                final JSONObject s = states.getJSONObject(i);

                // Each element is cast to Number, so a non-numeric entry throws
                // ClassCastException, which the JSONException catch does not handle; for example
                // [1, 2] becomes an int[] of length 2.
                final List<?> trackedStates = (List<?>) ListConverter.toList(s
                        .getJSONArray(STRINGS[1]));

                final int[] enabledStates = new int[trackedStates.size()];
                for (int j = 0; j < trackedStates.size(); ++j) {
                    enabledStates[j] = ((Number) trackedStates.get(j)).intValue();
                }

                if (s.has(STRINGS[4]) && s.getBoolean(STRINGS[0])) {
                    /* States marked as default are collected separately instead of being added to the drawable. */
                    defaults.add(enabledStates);
                } else {
                    // A StateListDrawable shows the first added entry whose states match, so
                    // entries go in in array order, and reordering the JSON changes which drawable
                    // is shown.
                    stateList.addState(enabledStates,
                            mapper.fromJson(s.getJSONObject(STRINGS[2])).toDrawable((DrawableOptions) null));
                }
            }

            return new DrawableState(null, stateList, defaults);
        } catch (final JSONException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public Class<DrawableState> getValueType() {
        return DrawableState.class;
    }

    @Override
    public Class<JSONObject> getJsonType() {
        return JSONObject.class;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // T is inferred as an unchecked type at each call site, so the cast is never checked and
        // the original exception object propagates unchanged.
        throw (T) thrown;
    }

    // Strings are stored masked with a repeating five-value XOR key.
    private static String[] decodeAll(final String[] encoded) {
        for (int i = 0; i < encoded.length; ++i) {
            encoded[i] = decode(encoded[i]);
        }
        return encoded;
    }

    private static String decode(final String encoded) {
        final char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; ++i) {
            chars[i] = (char) (chars[i] ^ mask(i));
        }
        // Interned so that equal decoded strings share one instance.
        return new String(chars).intern();
    }

    /**
     * The key repeats every five characters; for example, index 7 uses the value for 7 % 5 = 2.
     */
    private static int mask(final int index) {
        switch (index % 5) {
            case 0:
                return 22;
            case 1:
                return 39;
            case 2:
                return 27;
            case 3:
                return 13;
            default:
                return 84;
        }
    }
}
