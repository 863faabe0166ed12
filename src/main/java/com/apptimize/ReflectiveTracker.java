/*
 * Resolves a class and two of its methods by name at construction, then finds an instance lazily
 * on the first track or trackArray call. ensureInitialized reads a static map-of-maps field of
 * that class, takes the first inner value as the target and calls the lookup method on it. The
 * result becomes the receiver of a third method used by trackArray. Reflection failures are logged
 * rather than thrown.
 */
package com.apptimize;

import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/**
 * Forwards tracking calls to a tracker class that is located and invoked through reflection.
 */
public class ReflectiveTracker implements AnalyticsForwarder {
    private static final String TAG = ReflectiveTracker.class.getSimpleName();

    /**
     * Set once by the constructor and true only when both trackMethod and lookupMethod were found;
     * while false, track and trackArray return at once.
     */
    private boolean available;
    /**
     * Limits the initialization error log to one entry per instance, even though a missing target
     * is searched for again on every call.
     */
    private boolean failureReported;
    private Class<?> targetClass;

    private Method trackMethod;
    private Method lookupMethod;
    private Object target;
    /**
     * Result of lookupMethod on the target; trackArray invokes on this object, not on target.
     */
    private Object targetResult;

    private Method trackArrayMethod;

    public static int guard;
    private static final String[] STRINGS;

    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
        String[] strings = new String[encoded.length];
        for (int n = 0; n < encoded.length; n++) {
            strings[n] = decode(encoded[n]);
        }
        STRINGS = strings;
    }

    // Strings are stored XOR-masked with a five-value key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int n = 0; n < chars.length; n++) {
            int key;
            switch (n % 5) {
                case 0:
                    key = 12;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 124;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 45;
                    break;
            }
            chars[n] = (char) (chars[n] ^ key);
        }
        return new String(chars).intern();
    }

    public ReflectiveTracker() {
        int guardFlag = guard;
        try {
            targetClass = Class.forName(STRINGS[2]);
            trackMethod = targetClass.getDeclaredMethod(STRINGS[7], String.class, Map.class);
            lookupMethod = targetClass.getDeclaredMethod(STRINGS[5]);

            Logger.info(TAG, STRINGS[6]);
        } catch (ClassNotFoundException e) {
            Logger.info(TAG, STRINGS[3]);
        } catch (NoSuchMethodException e) {
            Logger.error(TAG, STRINGS[4]);
        } finally {
            available = (trackMethod != null && lookupMethod != null);
            failureReported = false;
        }
        if (guardFlag != 0) {
            SdkTask.count++;
        }
    }

    /**
     * Because field.get is called with null, the named field must be static; a missing field, a
     * null map or a non-map value throws, and ensureInitialized turns that into an error message.
     * Returns null when every inner map is empty.
     */
    private Object findTarget() throws NoSuchFieldException, IllegalAccessException {
        int guardFlag = guard;
        ArrayList<Object> targets = new ArrayList<Object>();

        Field field = targetClass.getDeclaredField(STRINGS[9]);
        if (!field.isAccessible()) {
            field.setAccessible(true);
        }
        Map<String, Map<String, Object>> map = (Map<String, Map<String, Object>>) field.get(null);
        for (Map<String, Object> valueMap : map.values()) {
            for (Object value : valueMap.values()) {
                targets.add(value);
                if (guardFlag != 0) {
                    break;
                }
            }
            if (guardFlag != 0) {
                break;
            }
        }

        return targets.isEmpty() ? null : targets.get(0);
    }

    private boolean ensureInitialized() {
        String errorMessage = null;

        try {
            // Once target is non-null this block is skipped, so the lookup and method caching run
            // at most once after a target is found; while findTarget returns null, each call
            // searches again.
            if (target == null) {
                target = findTarget();

                if (target != null) {
                    targetResult = lookupMethod.invoke(target);
                    cacheTrackArrayMethod(targetResult);
                    if (guard != 0) {
                        errorMessage = STRINGS[11];
                    }
                } else {
                    errorMessage = STRINGS[11];
                }
            }
        } catch (Exception e) {
            errorMessage = e.getLocalizedMessage();
        }

        // Only the first failure is logged; later failures still return false but stay silent.
        if (!TextUtils.isEmpty(errorMessage) && !failureReported) {
            String messageFormat = STRINGS[10];
            Logger.error(TAG, String.format(messageFormat, errorMessage));
            failureReported = true;
        }

        return TextUtils.isEmpty(errorMessage) && target != null;
    }

    private void cacheTrackArrayMethod(final Object currentTargetResult) throws NoSuchMethodException {
        if (currentTargetResult == null) {
            return;
        }

        // getDeclaredMethod sees only methods declared on the result's own runtime class, not
        // inherited ones; a missing method throws NoSuchMethodException, which ensureInitialized
        // catches.
        this.trackArrayMethod = currentTargetResult
                .getClass()
                .getDeclaredMethod(
                        STRINGS[8],
                        String.class,
                        Object.class);
    }

    @Override
    public boolean isEnabled() {
        // Reflects only the constructor's lookup; a target that cannot be found later does not
        // turn this false.
        return available;
    }

    @Override
    public String getName() {
        return STRINGS[14];
    }

    @Override
    public void track(String event, Map<String, String> properties) {
        if (!available) {
            return;
        }

        if (!ensureInitialized()) {
            return;
        }

        try {
            // InvocationTargetException wraps anything the tracked method throws; both caught
            // failures are logged and do not reach the caller.
            trackMethod.invoke(target, event, properties);
        } catch (IllegalAccessException e) {
            Logger.error(TAG, STRINGS[0]);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, STRINGS[1]);
        }
    }

    @Override
    public void trackArray(String event, String[] propertyArray) {
        if (!available) {
            return;
        }

        if (!ensureInitialized()) {
            return;
        }

        // Stays null when the lookup returned null, so array events are dropped in that case.
        if (trackArrayMethod == null) {
            return;
        }

        try {
            // The array is sent as one string, e.g. {"a", "b"} becomes "[a, b]" and a null array
            // becomes "null".
            trackArrayMethod.invoke(targetResult, event, Arrays.toString(propertyArray));
        } catch (IllegalAccessException e) {
            Logger.error(TAG, STRINGS[13]);
        } catch (InvocationTargetException e) {
            Logger.error(TAG, STRINGS[12]);
        }
    }
}
