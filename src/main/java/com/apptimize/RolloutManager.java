/*
 * Decides once, in initialize, which rollout state this device is in and keeps that state in
 * static fields that the query methods read. initialize first loads a stored state into
 * cachedState, taken from a debug override or from a number read from a file. It then picks the
 * current state from the forced policy, the stored state, the caller's state or UUID-based
 * buckets, and falls back to BASELINE. Until initialize runs, the queries see UNSET.
 */
package com.apptimize;

import android.content.Context;

import java.io.File;
import java.util.UUID;

public class RolloutManager {
    private static final String logTag;
    private static RolloutState currentState;
    /**
     * State found by loadState; when it is not UNSET it also makes isInBucket succeed for that
     * same state.
     */
    private static RolloutState cachedState;
    private static final String[] labels;
    
    static {
        labels = new String[] { decode(""), decode(""), decode(""), decode(""), decode(""), decode("") };
        logTag = RolloutManager.class.getSimpleName();
        RolloutManager.currentState = RolloutState.UNSET;
        RolloutManager.cachedState = RolloutState.UNSET;
    }
    
    public static void initialize(final Context context, final RolloutState rolloutState, final String uuidString, final RolloutPolicy rolloutPolicy) {
        // This is set before the UUID is parsed, so an unparsable UUID returns early with the
        // caller's state in place, and without the BASELINE fallback or the log line.
        RolloutManager.currentState = rolloutState;
        loadState(context);
        final UUID uuid;
        try {
            uuid = UUID.fromString(uuidString);
        }
        catch (Exception ex) {
            return;
        }
        decided: {
            // A forced policy takes, in order, the stored state, then ENABLED if the policy allows
            // it, then the caller's state; the bucket draws are skipped.
            if (rolloutPolicy.isForced()) {
                if (RolloutManager.cachedState != RolloutState.UNSET) {
                    RolloutManager.currentState = RolloutManager.cachedState;
                    if (!Apptimize.z) {
                        break decided;
                    }
                }
                if (rolloutPolicy.allowsEnabled()) {
                    RolloutManager.currentState = RolloutState.ENABLED;
                    if (!Apptimize.z) {
                        break decided;
                    }
                }
                RolloutManager.currentState = rolloutState;
                if (!Apptimize.z) {
                    break decided;
                }
            }
            // Without forcing, a stored state wins over the caller's state, and the caller's state
            // wins over the bucket draws.
            if (RolloutManager.cachedState != RolloutState.UNSET) {
                RolloutManager.currentState = RolloutManager.cachedState;
                if (!Apptimize.z) {
                    break decided;
                }
            }
            if (rolloutState != RolloutState.UNSET) {
                RolloutManager.currentState = rolloutState;
                if (!Apptimize.z) {
                    break decided;
                }
            }
            // When enabled rollout is allowed, the ENABLED bucket decides between ENABLED and
            // EXCLUDED, and an ENABLED device becomes SELECTED if it also falls in the SELECTED
            // bucket.
            if (rolloutPolicy.allowsEnabled()) {
                RolloutManager.currentState = isInBucket(uuid, RolloutState.ENABLED) ? RolloutState.ENABLED : RolloutState.EXCLUDED;
                if (RolloutManager.currentState != RolloutState.ENABLED || !isInBucket(uuid, RolloutState.SELECTED)) {
                    break decided;
                }
                RolloutManager.currentState = RolloutState.SELECTED;
                if (!Apptimize.z) {
                    break decided;
                }
            }
            // Otherwise ALTERNATE is checked before SELECTED, so a device in both buckets becomes
            // ALTERNATE.
            if (isInBucket(uuid, RolloutState.ALTERNATE)) {
                RolloutManager.currentState = RolloutState.ALTERNATE;
                if (!Apptimize.z) {
                    break decided;
                }
            }
            if (isInBucket(uuid, RolloutState.SELECTED)) {
                RolloutManager.currentState = RolloutState.SELECTED;
            }
        }
        // Covers paths that set nothing, such as an UNSET caller state under a forced policy with
        // no stored state and no ENABLED allowance.
        if (RolloutManager.currentState == RolloutState.UNSET) {
            RolloutManager.currentState = RolloutState.BASELINE;
        }
        Logger.info(RolloutManager.logTag, RolloutManager.labels[5] + RolloutManager.currentState.getValue());
    }
    
    public static int getCurrentValue() {
        return RolloutManager.currentState.getValue();
    }
    
    public static boolean isEnabled() {
        return RolloutManager.currentState == RolloutState.ENABLED || RolloutManager.currentState == RolloutState.SELECTED;
    }
    
    public static boolean isAlternate() {
        return RolloutManager.currentState == RolloutState.ALTERNATE;
    }
    
    public static boolean isSelected() {
        return RolloutManager.currentState == RolloutState.SELECTED;
    }

    // The rollout left this device out: the hooks are not loaded.
    public static boolean isBlocked() {
        return RolloutManager.currentState == RolloutState.EXCLUDED;
    }

    // Devices that need the special handling get the hooks only when the rollout selected them.
    public static boolean isSpecialDeviceSupported() {
        return isSelected();
    }
    
    // Maps the low 28 bits of the UUID onto [0, 1] and compares against the state's rollout fraction.
    private static boolean isInBucket(final UUID uuid, final RolloutState rolloutState) {
        // Example: low 28 bits of 0x4000000 give 67108864 / 268435455 ≈ 0.25, which is in the
        // bucket for any fraction above 0.25; all ones gives exactly 1.0, which no fraction up to
        // 1.0 admits. A matching cachedState passes regardless of the UUID.
        return RolloutManager.cachedState == rolloutState || (uuid.getLeastSignificantBits() & 0xFFFFFFFL) / 2.68435455E8 < rolloutState.getFraction();
    }
    
    private static void loadState(final Context context) {
        // A debug override replaces the stored state outright and skips the file.
        if (DebugOptions.rolloutOverride != RolloutState.UNSET) {
            RolloutManager.cachedState = DebugOptions.rolloutOverride;
            Logger.info(RolloutManager.logTag, RolloutManager.labels[2] + RolloutManager.cachedState.getValue());
            return;
        }
        // Reset first so that a null read, an unparsable number or a number matching no state
        // leaves UNSET; the default number is UNSET's own value.
        RolloutManager.cachedState = RolloutState.UNSET;
        long longValue = RolloutManager.cachedState.getValue();
        final String s = AppInfo.readFile(new File(RolloutManager.labels[1], RolloutManager.labels[3]));
        if (s != null) {
            try {
                longValue = Long.parseLong(s);
            }
            catch (Exception ex) {
                // A bad number is only logged; longValue keeps UNSET's value.
                Logger.warn(RolloutManager.logTag, RolloutManager.labels[0] + s, ex);
            }
        }
        // Picks the first state whose value equals the number; while Apptimize.z is false, the
        // scan stops at that match.
        for (final RolloutState state : RolloutState.values()) {
            if (state.getValue() == longValue) {
                RolloutManager.cachedState = state;
                if (!Apptimize.z) {
                    break;
                }
            }
            if (Apptimize.z) {
                break;
            }
        }
        if (s != null) {
            Logger.info(RolloutManager.logTag, RolloutManager.labels[4] + RolloutManager.cachedState.getValue());
        }
    }

    // Reverses the five-value XOR mask applied to the class's string constants.
    private static String decode(final String masked) {
        final char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            final int mask;
            switch (i % 5) {
                case 0:
                    mask = 46;
                    break;
                case 1:
                    mask = 29;
                    break;
                case 2:
                    mask = 7;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 96;
                    break;
            }
            chars[i] = (char) (chars[i] ^ mask);
        }
        return new String(chars).intern();
    }
}
