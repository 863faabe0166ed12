/*
 * Mutable static debug switches, a failure countdown, and a rollout override that defaults to
 * UNSET.
 */
package com.apptimize;

public class DebugOptions {
    public static boolean describeViews;
    public static boolean verifyHooks;
    public static boolean checkSerialization;
    public static int packageInfoFailureCountdown;
    public static RolloutState rolloutOverride = RolloutState.UNSET;
}
