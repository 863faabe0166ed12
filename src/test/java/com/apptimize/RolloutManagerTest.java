package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The staged rollout decides in the order forced, cached, given, bucket of the UUID. */
@RunWith(RobolectricTestRunner.class)
public class RolloutManagerTest {
    // the low 28 bits of the UUID give the bucket: 0 is the first bucket, fffffff the last
    private static final String FIRST = "00000000-0000-0000-0000-000000000000";
    private static final String LAST = "00000000-0000-0000-0000-00000fffffff";

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void clearOverride() {
        DebugOptions.rolloutOverride = RolloutState.UNSET;
    }

    private RolloutState decide(RolloutState given, String uuid, boolean forced, boolean allowsEnabled) {
        RolloutManager.initialize(context, given, uuid, new RolloutPolicy(forced, allowsEnabled));
        for (RolloutState state : RolloutState.values()) {
            if (state.getValue() == RolloutManager.getCurrentValue()) {
                return state;
            }
        }
        throw new AssertionError(RolloutManager.getCurrentValue());
    }

    @Test
    public void bucketOfTheUuidDecidesWhenNothingElseDoes() {
        assertEquals(RolloutState.SELECTED, decide(RolloutState.UNSET, FIRST, false, true));
        assertTrue(RolloutManager.isEnabled());
        assertTrue(RolloutManager.isSpecialDeviceSupported());
        assertFalse(RolloutManager.isBlocked());

        assertEquals(RolloutState.EXCLUDED, decide(RolloutState.UNSET, LAST, false, true));
        assertTrue(RolloutManager.isBlocked());
        assertFalse(RolloutManager.isEnabled());

        assertEquals(RolloutState.ALTERNATE, decide(RolloutState.UNSET, FIRST, false, false));
        assertTrue(RolloutManager.isAlternate());
        assertEquals(RolloutState.BASELINE, decide(RolloutState.UNSET, LAST, false, false));
    }

    @Test
    public void forcedThenCachedThenGivenComeBeforeTheBucket() {
        // the stored state's file has a hidden name, so the cached state comes from the debug override
        DebugOptions.rolloutOverride = RolloutState.BASELINE;
        assertEquals(RolloutState.BASELINE, decide(RolloutState.ENABLED, FIRST, true, true));
        assertEquals(RolloutState.BASELINE, decide(RolloutState.ENABLED, FIRST, false, true));
        DebugOptions.rolloutOverride = RolloutState.UNSET;

        assertEquals(RolloutState.ENABLED, decide(RolloutState.EXCLUDED, LAST, true, true));
        assertEquals(RolloutState.EXCLUDED, decide(RolloutState.EXCLUDED, FIRST, true, false));
        assertEquals(RolloutState.EXCLUDED, decide(RolloutState.EXCLUDED, FIRST, false, true));
        // an id that is no UUID leaves the given state as it is
        assertEquals(RolloutState.ALTERNATE, decide(RolloutState.ALTERNATE, "", false, true));
    }
}
