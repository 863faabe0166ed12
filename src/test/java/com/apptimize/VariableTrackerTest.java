/*
 * Runs a real APPLY_CONFIG request through the dispatcher after a fresh setup and captures what
 * its listener reports. A first request with an empty previous config checks the resolved
 * variables, the enrolled ids and the targeted blocks. A second request, fed the first result's
 * config, checks what carries over. Results cross from the listener to the test thread through a
 * blocking queue.
 */
package com.apptimize;

import static com.apptimize.SpecFixtures.action;
import static com.apptimize.SpecFixtures.block;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The walk of setup's dispatcher records the variables, the enrolments and what a result keeps for each. */
@RunWith(RobolectricTestRunner.class)
public class VariableTrackerTest {
    /**
     * Shared by the spec's blocks and by the expected variable map.
     */
    private static final Variant RED = new Variant("color", "red");
    private static final Variant BIG = new Variant("size", "big");

    /**
     * The listener adds each result as a (config, state) pair; the test thread waits on it with a
     * timeout.
     */
    private final BlockingQueue<Object[]> results = new LinkedBlockingQueue<>();

    /**
     * Passes the same set of enrolled ids in both key-set positions. Returns null if no result
     * arrives within ten seconds, which makes the caller fail.
     */
    private Object[] resolve(ExperimentSpec spec, ExperimentConfig previous, Long... enrolled) throws Exception {
        Set<Long> keys = new HashSet<>(Arrays.asList(enrolled));
        Apptimize.dispatcher.enqueue(RequestType.APPLY_CONFIG, 1, spec, true, "server", "v1", false, previous,
                keys, keys, false, new Range("app", "user", "model", new HashMap<String, Object>(), "main", 35, 0),
                "key", null);
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void resolvedVariablesAndEnrolmentsAreRecordedAndCarriedToTheNextResult() throws Exception {
        // Checkout offers block 7 (70, red) and block 8 (80, blue); sizes offers block 9 (90,
        // big).
        ExperimentSpec spec = SpecFixtures.spec(Arrays.asList(
                        action("checkout", Collections.<TargetingCondition>emptyList(),
                                Collections.<VariantBase>emptyList(),
                                block(7, "checkout", 70, RED), block(8, "checkout", 80, new Variant("color", "blue"))),
                        action("sizes", Collections.<TargetingCondition>emptyList(),
                                Collections.<VariantBase>emptyList(), block(9, "sizes", 90, BIG))),
                Collections.<ConditionSpec>emptyList(), Collections.<GroupNode>emptyList());
        // Setup must run before the dispatcher is used or a listener is added.
        ApptimizeSetupTest.setupFresh(RuntimeEnvironment.getApplication(), "app");
        try {
            Apptimize.dispatcher.addListener(new ExperimentCallback() {
                @Override
                public void onResult(int version, ExperimentConfig config, ExperimentState state,
                                     Map<Integer, Integer> overrides) {
                    results.add(new Object[]{config, state});
                }
            });
            // With blocks 7 and 9 enrolled, each action resolves to that block's variant.
            Object[] first = resolve(spec, new ExperimentConfig(new HashMap<Long, EnrollmentState>(),
                    new ArrayList<EnrollmentState>(), 1L), 7L, 9L);
            ExperimentState state = (ExperimentState) first[1];
            Map<String, Variant> variables = new HashMap<>();
            variables.put("color", RED);
            variables.put("size", BIG);
            assertEquals(variables, state.getVariants());
            // The enrolled ids hold both the block numbers and the numbers each block carries: 7,
            // 70, 9 and 90.
            assertEquals(new HashSet<>(Arrays.asList(7L, 9L, 70L, 90L)), state.getEnrolledIds());
            Map<Long, EnrollmentState> targeted = ((ExperimentConfig) first[0]).getTargeted();
            assertEquals(new HashSet<>(Arrays.asList(7L, 9L)), targeted.keySet());

            // The pause makes block 8's start time strictly later than block 9's, which the check
            // below needs.
            Thread.sleep(5);
            // the user moves from block 7 to 8: 9 goes on since it began, 8 begins now, 7 is left over
            ExperimentConfig next = (ExperimentConfig) resolve(spec, (ExperimentConfig) first[0], 8L, 9L)[0];
            assertEquals(new HashSet<>(Arrays.asList(8L, 9L)), next.getTargeted().keySet());
            assertEquals(targeted.get(9L).since, next.getTargeted().get(9L).since);
            assertTrue(next.getTargeted().get(8L).since > targeted.get(9L).since);
            assertTrue(next.getPersonalizations().contains(targeted.get(7L)));
        } finally {
            // Disabling in finally stops the dispatcher and its listener from outliving this test,
            // even when an assertion fails.
            Apptimize.disable();
        }
    }
}
