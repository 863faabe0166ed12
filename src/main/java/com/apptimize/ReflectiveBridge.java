/*
 * Forwards an event name with an attribute map or a tag array to two static methods of another
 * class, found by reflection when the bridge is built. The constructor looks up the class and both
 * methods, and sets enabled only if both were found. Both invoke methods return early when it is
 * not set. Reflection failures are logged rather than thrown, and every class name, method name
 * and message comes from a table filled once at class load.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

/**
 * An internal class for invoking tracking of custom attributes/tags to other trackers.
 */
public class ReflectiveBridge implements AttributeForwarder {

    private static final String logTag = ReflectiveBridge.class.getSimpleName();

    /**
     * Read by both invoke methods, so a half-found pair of methods never gets called.
     */
    private boolean enabled;
    private Method attributesMethod;
    private Method tagsMethod;

    // string table, decoded once when the class is loaded
    private static final String[] literals;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", ""};
        literals = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            // Each entry is decoded once here, so later reads are plain array lookups.
            literals[i] = decode(encoded[i]);
        }
    }

    /**
     * XORs each character with a key picked by its index modulo 5, so the key repeats every five
     * characters, and returns the interned result.
     */
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 85;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 78;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public ReflectiveBridge() {
        // The counter is read before the lookup but written back only when the flag is nonzero.
        int count = StateCounter.value;
        // looks up a static method taking (String, Map) and one taking (String, String[]) via reflection
        try {
            final Class<?> targetClass = Class.forName(literals[7]);
            attributesMethod = targetClass.getDeclaredMethod(literals[5], String.class, Map.class);
            // If this lookup throws, attributesMethod stays set, but enabled still ends false
            // because both methods are required.
            tagsMethod = targetClass.getDeclaredMethod(literals[4], String.class, String[].class);
            Logger.info(logTag, literals[8]);
        } catch (ClassNotFoundException e) {
            Logger.info(logTag, literals[6]);
        } catch (NoSuchMethodException e) {
            Logger.error(logTag, literals[3]);
        } finally {
            // The finally block sets enabled on the success path and on both caught failure paths.
            enabled = attributesMethod != null && tagsMethod != null;
        }
        // shared counter, advanced only when the flag is set
        if (StateFlag.value != 0) {
            count++;
            StateCounter.value = count;
        }
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName() {
        return literals[2];
    }

    @Override
    public void invokeWithAttributes(String eventName, Map<String, String> attributes) {
        if (!enabled) {
            return;
        }
        try {
            // Passing a null receiver relies on the looked-up method being static.
            attributesMethod.invoke(null, eventName, attributes);
        } catch (IllegalAccessException e) {
            Logger.error(logTag, literals[10]);
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps whatever the target threw, and it is only logged, so
            // the caller's event flow continues.
            Logger.error(logTag, literals[9]);
        }
    }

    @Override
    public void invokeWithTags(String eventName, String[] tags) {
        if (!enabled) {
            return;
        }
        try {
            tagsMethod.invoke(null, eventName, tags);
        } catch (IllegalAccessException e) {
            Logger.error(logTag, literals[1]);
        } catch (InvocationTargetException e) {
            Logger.error(logTag, literals[0]);
        }
    }
}
