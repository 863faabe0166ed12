/*
 * Checks that ReflectiveTracker and ReflectiveBridge both report disabled when their library is
 * not found, and that each forwarding call then completes without throwing.
 */
package com.apptimize;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ReflectiveTrackerTest {
    @Test
    public void hiddenLibraryNamesLeaveBothForwardersDisabled() {
        // the class names are hidden (""): no library is found, and calls return at once
        ReflectiveTracker tracker = new ReflectiveTracker();
        assertFalse(tracker.isEnabled());
        // No assertion follows these calls, so the test fails only if one of them throws.
        tracker.track("event", Collections.singletonMap("k", "v"));
        tracker.trackArray("event", new String[] {"a"});

        ReflectiveBridge bridge = new ReflectiveBridge();
        assertFalse(bridge.isEnabled());
        bridge.invokeWithAttributes("event", Collections.singletonMap("k", "v"));
        bridge.invokeWithTags("event", new String[] {"a"});
    }
}
